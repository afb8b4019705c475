/*
 * Part of the host agent stand-in (see HostAgent): the disk and NIC samples of an agent's beat, read
 * from this machine (/proc/diskstats, the mounted file systems, /proc/net/dev). Speeds are bytes per
 * second since the host's last beat. Each beat replaces the host's rows in mem_db.m_disk_current and
 * m_nic_current, each new minute adds them to m_minute_disk and m_minute_nic, and the minute and hour
 * rows of hours and days that have ended are rolled up into the hour and day tables.
 */
package com.communicate.nio.server;

import com.grid.gridinfo.IGridData;
import com.platform.database.Store;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class AgentSamples {

	/** The disk named as the hosts' root volume: the one that holds "/". */
	private static final String ROOT = "dm-0";

	/** host and device to {time ms, counters...} of its last beat. */
	private static final Map<String, long[]> last = new ConcurrentHashMap<String, long[]>();

	/** Per history kind: its table suffix, the columns that name a row, the columns averaged. */
	private static final String[][] HISTORY = {
			{ "machinedata", "MACHINEID,MACHINETYPE", "CPU_USED_RATE,MEMORY_USED_RATE,CPU_TOTAL,MEMORY_SIZE,MEMORY_USED,DISK_USED_SIZE" },
			{ "disk", "MACHINEID,DISKNAME", "READ_SPEED,WRITE_SPEED" },
			{ "nic", "MACHINEID,NETWORKNAME,MAC", "UP_SPEED,DOWN_SPEED" } };

	static void sample(String hostId, long now, boolean newMinute, List<Map<String, String>> vms) {
		Map<String, long[]> diskstats = counters(HostAgent.read("/proc/diskstats"), 2, 3, 5, 7, 9);
		boolean rootSeen = false;
		for (Map<String, String> disk : HostAgent.disks()) {
			boolean root = "/".equals(disk.get("disk.mount"));
			if (root || "harddisk".equals(disk.get("disk.device.type"))) {
				rootSeen |= root;
				long size = Long.parseLong(disk.get("disk.size")) << 30;
				disk(hostId, root ? ROOT : disk.get("disk.name"), diskstats.get(disk.get("disk.name")), now, newMinute,
						disk.get("disk.mount"), size);
			}
		}
		if (!rootSeen) {
			disk(hostId, ROOT, null, now, newMinute, "/", 0);
		}
		Map<String, long[]> netdev = counters(HostAgent.read("/proc/net/dev").replace(":", " "), 0, 1, 9);
		for (Map.Entry<String, long[]> nic : netdev.entrySet()) {
			String mac = HostAgent.read("/sys/class/net/" + nic.getKey() + "/address").trim().toUpperCase();
			nic(hostId, "host", nic.getKey(), "".equals(mac) ? "00:00:00:00:00:00" : mac, nic.getValue(), now, newMinute);
		}
		IGridData grid = (IGridData) Activator.getService(IGridData.class.getName());
		for (Map<String, String> vm : vms) {
			if ("1".equals(vm.get("vm.state"))) {
				for (Map<String, String> vnic : grid.searchRes("vnic.vmid", vm.get("vm.id"))) {
					String tap = "tap" + vnic.get("vnic.id").substring(0, Math.min(11, vnic.get("vnic.id").length()));
					nic(vm.get("vm.id"), "vm", tap, vnic.get("vnic.macaddress"), netdev.get(tap), now, newMinute);
				}
				rollUp(vm.get("vm.id"));
			}
		}
		rollUp(hostId);
	}

	/** Read and written bytes (sectors of 512) and requests per second, the size and the space used. */
	private static void disk(String hostId, String name, long[] counters, long now, boolean newMinute, String mount,
			long size) {
		long[] speeds = speeds(hostId + "/disk/" + name, counters, now);
		long used = 0;
		if (mount != null && !"".equals(mount)) {
			File fileSystem = new File(mount);
			size = fileSystem.getTotalSpace();
			used = size - fileSystem.getFreeSpace();
		}
		long read = speeds[1] * 512;
		long write = speeds[3] * 512;
		Store.update("replace into mem_db.m_disk_current (MACHINEID,MACHINETYPE,DISKNAME,CTIME,READ_SPEED,WRITE_SPEED,"
				+ "DISKSIZE,USEDSIZE,RQBS,WQBS,CAPACITY,ALLOCATION) values (?,'host',?,now(),?,?,?,?,?,?,?,?)", hostId, name,
				read, write, size, used, speeds[0], speeds[2], size, used);
		if (newMinute) {
			Store.update("insert into m_minute_disk (MACHINEID,DISKNAME,CTIME,READ_SPEED,WRITE_SPEED) values (?,?,now(),?,?)",
					hostId, name, read, write);
		}
	}

	/** Sent (up) and received (down) bytes per second. */
	private static void nic(String machineId, String type, String name, String mac, long[] counters, long now,
			boolean newMinute) {
		long[] speeds = speeds(machineId + "/nic/" + name, counters, now);
		Store.update("replace into mem_db.m_nic_current (MACHINEID,MACHINETYPE,NETWORKNAME,MAC,CTIME,UP_SPEED,DOWN_SPEED)"
				+ " values (?,?,?,?,now(),?,?)", machineId, type, name, mac, speeds[1], speeds[0]);
		if (newMinute) {
			Store.update("insert into m_minute_nic (MACHINEID,NETWORKNAME,MAC,CTIME,UP_SPEED,DOWN_SPEED) values (?,?,?,now(),?,?)",
					machineId, name, mac, speeds[1], speeds[0]);
		}
	}

	/** The counters' growth per second since the last beat; nothing yet on the first. */
	private static long[] speeds(String key, long[] counters, long now) {
		long[] speeds = new long[4];
		if (counters == null) {
			return speeds;
		}
		long[] sample = new long[counters.length + 1];
		sample[0] = now;
		System.arraycopy(counters, 0, sample, 1, counters.length);
		long[] before = last.put(key, sample);
		for (int i = 0; before != null && now > before[0] && i < counters.length; i++) {
			speeds[i] = Math.max(0, (counters[i] - before[i + 1]) * 1000 / (now - before[0]));
		}
		return speeds;
	}

	/** The lines of a /proc table by the name in column nameColumn, with the numbers of the other columns. */
	private static Map<String, long[]> counters(String table, int nameColumn, int... columns) {
		Map<String, long[]> rows = new HashMap<String, long[]>();
		for (String line : table.split("\n")) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length > columns[columns.length - 1] && fields[fields.length - 1].matches("\\d+")) {
				long[] values = new long[columns.length];
				for (int i = 0; i < columns.length; i++) {
					values[i] = Long.parseLong(fields[columns[i]]);
				}
				rows.put(fields[nameColumn], values);
			}
		}
		return rows;
	}

	/** A machine's minute rows of ended hours into the hour tables, its hour rows of ended days into the day tables. */
	private static void rollUp(String machineId) {
		String[][] levels = { { "minute", "hour", "%Y-%m-%d %H:00:00", "2" }, { "hour", "day", "%Y-%m-%d", "40" } };
		for (String[] kind : HISTORY) {
			StringBuilder averages = new StringBuilder();
			for (String column : kind[2].split(",")) {
				averages.append(",avg(").append(column).append(')');
			}
			for (String[] level : levels) {
				String period = "date_format(f.CTIME,'" + level[2] + "')";
				Store.update("insert into m_" + level[1] + "_" + kind[0] + " (" + kind[1] + ",CTIME," + kind[2] + ") select "
						+ kind[1] + "," + period + averages + " from m_" + level[0] + "_" + kind[0] + " f where f.MACHINEID=?"
						+ " and f.CTIME>=date_sub(now(),interval " + level[3] + " day) and f.CTIME<date_format(now(),'"
						+ level[2] + "') and not exists (select 1 from m_" + level[1] + "_" + kind[0]
						+ " t where t.MACHINEID=f.MACHINEID and t.CTIME=" + period + ") group by " + kind[1] + "," + period,
						machineId);
			}
		}
	}
}
