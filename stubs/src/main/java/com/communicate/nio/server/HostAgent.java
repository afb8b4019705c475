/*
 * Stand-in for the agent programs on the hypervisor hosts. Test hosts are loopback addresses
 * (127.0.0.x); each agent describes THIS machine (its CPUs, memory, disks and NICs read from the
 * system) under its own host name, "<this machine's short name>-<last octet of its address>".
 * Registering an agent writes its host record (as the agent does when it first connects) and opens
 * its session. While connected, every agent beats every few seconds: the host's heartbeat, its load
 * sample, its disk and NIC samples (AgentSamples), the heartbeats of the VMs it runs, and which of its
 * storages it can reach. The agent answers the events addressed to its host.
 */
package com.communicate.nio.server;

import com.event.BaseEventException;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.impl.CacheData;
import com.platform.database.Store;

import java.io.File;
import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostAgent {

	/** The version of the agent program this stand-in plays, until its host is upgraded. */
	public static final String VERSION = "3.0.0";

	/** hostId to the version its agent was upgraded to. */
	private static final Map<String, String> versions = new ConcurrentHashMap<String, String>();

	private static final Map<String, String> addresses = new ConcurrentHashMap<String, String>();

	/** hostId to the minute of its last load sample in the minute history. */
	private static final Map<String, Long> sampled = new ConcurrentHashMap<String, Long>();

	private static final ScheduledExecutorService beats = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
		public Thread newThread(Runnable beat) {
			Thread thread = new Thread(beat, "host-agents");
			thread.setDaemon(true);
			return thread;
		}
	});

	static {
		beats.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				for (String hostId : MessageManager.sessionMap.keySet()) {
					try {
						heartbeat(hostId);
					} catch (RuntimeException e) {
						// the next beat tries again
					}
				}
			}
		}, 5, 5, TimeUnit.SECONDS);
	}

	/** This machine's short host name, the host name of this control node's own agent. */
	static final String MACHINE = RunCommandUtil.exec("hostname -s", 3000L).get("stdout").toString().trim();

	/** The host name of the agent at this address. */
	public static String hostId(String ipAddress) {
		return MACHINE + "-" + ipAddress.substring(ipAddress.lastIndexOf('.') + 1);
	}

	/** The agent at ipAddress registers with this server as hostId: host record, session, heartbeat. */
	static String register(String hostId, String ipAddress) {
		IGridData grid = (IGridData) Activator.getService(IGridData.class.getName());
		if (grid.getResInfo(hostId).isEmpty()) {
			grid.addRes(hostId, hostId, "host", "");
			grid.setAttributes(hostId, describeHost(hostId));
			grid.setAttribute(hostId, "host.register.address", "String", ipAddress);
			grid.setAttribute(hostId, "host.state", "Long", "1");
			grid.setAttribute(hostId, "host.authentication", "String", "1");
			grid.setAttribute(hostId, "host.deploy.state", "String", "0");
			grid.setAttribute(hostId, "host.netconfig.state", "String", "0");
			grid.setAttribute(hostId, "host.ismending", "Boolean", "false");
			grid.setAttribute(hostId, "host.clusterid", "String", "");
		}
		addresses.put(hostId, ipAddress);
		MessageManager.sessionMap.put(hostId, ipAddress);
		heartbeat(hostId);
		return "addHost_success";
	}

	/** The host's agent, upgraded, restarts at the version and reports it when it registers again. */
	public static void upgraded(String hostId, String version) {
		versions.put(hostId, version);
		IGridData grid = (IGridData) Activator.getService(IGridData.class.getName());
		grid.setAttribute(hostId, "host.agent.version", "String", version);
		grid.setAttribute(hostId, "host.upgrade.state", "String", "1");
		heartbeat(hostId);
	}

	/** The host's agent reports a VM that now runs there: the VM's host and that host's cluster. */
	public static void runs(String hostId, String vmId) {
		IGridData grid = (IGridData) Activator.getService(IGridData.class.getName());
		grid.setAttribute(vmId, "vm.hostid", "String", hostId);
		grid.setAttribute(vmId, "vm.clusterid", "String", grid.getResInfo(hostId).get("host.clusterid"));
	}

	/** The guest of a VM has shut down: the agent leaves it stopped, as power off does, and posts VMDOWN_EVENT. */
	public static void guestDown(String hostId, String vmId) {
		IGridData grid = (IGridData) Activator.getService(IGridData.class.getName());
		grid.setAttribute(vmId, "vm.state", "Long", "0");
		grid.setAttribute(vmId, "vm.hostid", "String", "");
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("vmId", vmId);
		BaseEventObject event = new BaseEventObject("VMDOWN_EVENT", context);
		event.setSourceID(hostId);
		((BaseEventUtil) Activator.getService(BaseEventUtil.class.getName())).postEvent(event);
	}

	/** The agent's beat: heartbeat, load, disk and NIC samples, its VMs' heartbeats and its storages' reachability. */
	public static void heartbeat(String hostId) {
		long now = System.currentTimeMillis();
		Store.update("insert into heartbeat (HOSTID,HEARTTIME) values (?,?) on duplicate key update HEARTTIME=values(HEARTTIME)",
				hostId, now);
		CacheData cache = (CacheData) Activator.getService(ICacheData.class.getName());
		cache.put(hostId, "host.hearttime", String.valueOf(now));
		long memory = meminfo("MemTotal");
		long used = memory - meminfo("MemAvailable");
		int cpus = Runtime.getRuntime().availableProcessors();
		double load = Math.min(1.0, Double.parseDouble(read("/proc/loadavg").split(" ")[0]) / cpus);
		Object[] sample = { hostId, load, memory == 0 ? 0 : (double) used / memory, cpus, memory, used };
		Store.update("replace into mem_db.m_machinedata_current (MACHINEID,MACHINETYPE,CTIME,CPU_USED_RATE,MEMORY_USED_RATE,"
				+ "CPU_TOTAL,MEMORY_SIZE,MEMORY_USED) values (?,'host',now(),?,?,?,?,?)", sample);
		boolean newMinute = !Long.valueOf(now / 60000).equals(sampled.put(hostId, now / 60000));
		if (newMinute) {
			Store.update("insert into m_minute_machinedata (MACHINEID,MACHINETYPE,CTIME,CPU_USED_RATE,MEMORY_USED_RATE,"
					+ "CPU_TOTAL,MEMORY_SIZE,MEMORY_USED) values (?,'host',now(),?,?,?,?,?)", sample);
		}
		IGridData grid = (IGridData) Activator.getService(IGridData.class.getName());
		List<Map<String, String>> vms = grid.searchRes("vm.hostid", hostId);
		for (Map<String, String> vm : vms) {
			if ("1".equals(vm.get("vm.state"))) {
				cache.put(vm.get("vm.id"), "vm.hearttime", String.valueOf(now));
			}
		}
		for (Map<String, String> storage : grid.searchResById1(hostId, "host_storage_mount")) {
			boolean reachable = "CEPH".equals(storage.get("storage.type"))
					|| new File(String.valueOf(storage.get("storage.location"))).exists();
			cache.put(hostId + "_" + storage.get("storage.id"), "host.storage.online", String.valueOf(reachable));
		}
		AgentSamples.sample(hostId, now, newMinute, vms);
	}

	/** The answer of the agent of the event's target host. */
	public static Map<String, Object> answer(BaseEventObject event) {
		String hostId = event.getTargetID();
		if (!MessageManager.checkSession(hostId)) {
			throw new BaseEventException("主机" + hostId + "连接已断开", null);
		}
		Map<String, Object> answer = new HashMap<String, Object>();
		String name = event.getEventName();
		if ("HOSTUPDATE_EVENT".equals(name)) {
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("hostname", hostId);
			info.put("host", describeHost(hostId));
			info.put("disk", disks());
			info.put("netcard", netcards(addresses.get(hostId)));
			return reply(answer, "0", info);
		}
		if ("HABLKREAD_EVENT".equals(name)) {
			// the heartbeat counter the host writes to the HA block device keeps changing while it lives
			return reply(answer, "0", System.nanoTime());
		}
		if ("OPERATE_SSHKEY_EVENT".equals(name)) {
			return reply(answer, "0", "ssh-rsa " + Integer.toHexString(hostId.hashCode()) + " root@" + hostId);
		}
		if ("SETHOSTFIREWALL_EVENT".equals(name)) {
			answer.put("result", "0");
			answer.put("message", "");
			return answer;
		}
		if ("LVM_OPT".equals(name) || "BACKUPMBR_EVENT".equals(name) || "BACKUPDB_EVENT".equals(name)) {
			return reply(answer, "0", "");
		}
		return reply(answer, "1", "主机" + hostId + "不支持事件" + name);
	}

	private static Map<String, Object> reply(Map<String, Object> answer, String code, Object message) {
		answer.put("RET", code);
		answer.put("MESSAGE", message);
		return answer;
	}

	/** host.* attributes of this machine. */
	static Map<String, Object> describeHost(String hostId) {
		Map<String, Object> host = new HashMap<String, Object>();
		host.put("host.cpu.num", (long) Runtime.getRuntime().availableProcessors());
		host.put("host.mem.size", meminfo("MemTotal") / 1024);
		host.put("host.cputype", read("/proc/cpuinfo").contains(" svm") ? "svm" : "vmx");
		host.put("host.cpu.uuid", read("/etc/machine-id").trim());
		host.put("host.agent.version", versions.getOrDefault(hostId, VERSION));
		return host;
	}

	/** A field of /proc/meminfo, in KB. */
	private static long meminfo(String field) {
		Matcher value = Pattern.compile(field + ":\\s+(\\d+)").matcher(read("/proc/meminfo"));
		return value.find() ? Long.parseLong(value.group(1)) : 0L;
	}

	/** The block devices of this machine (lsblk): disks and their partitions, sizes in GB. */
	public static List<Map<String, String>> disks() {
		List<Map<String, String>> disks = new ArrayList<Map<String, String>>();
		String listing = RunCommandUtil.exec("lsblk -b -P -o NAME,TYPE,SIZE,ROTA,MOUNTPOINT", 5000L).get("stdout").toString();
		for (String line : listing.split("\n")) {
			Map<String, String> fields = new HashMap<String, String>();
			Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(line);
			while (pair.find()) {
				fields.put(pair.group(1), pair.group(2));
			}
			String type = fields.get("TYPE");
			if (!"disk".equals(type) && !"part".equals(type) || "0".equals(fields.get("SIZE"))) {
				continue;
			}
			Map<String, String> disk = new HashMap<String, String>();
			disk.put("disk.name", fields.get("NAME"));
			disk.put("disk.size", String.valueOf(Long.parseLong(fields.get("SIZE")) / (1024L * 1024 * 1024)));
			disk.put("disk.device.type", "disk".equals(type) ? "harddisk" : "partdisk");
			disk.put("disk.isssd", String.valueOf("0".equals(fields.get("ROTA"))));
			disk.put("disk.isshared", "false");
			disk.put("disk.mount", fields.get("MOUNTPOINT"));
			disk.put("disk.device", "/dev/" + fields.get("NAME"));
			disks.add(disk);
		}
		return disks;
	}

	/** The network interfaces of this machine; the loopback one carries the agent's address. */
	static List<Map<String, String>> netcards(String agentAddress) {
		List<Map<String, String>> netcards = new ArrayList<Map<String, String>>();
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				Map<String, String> netcard = new HashMap<String, String>();
				netcard.put("netcard.name", nic.getName());
				netcard.put("netcard.type", new File("/sys/class/net/" + nic.getName() + "/bridge").exists() ? "bridge" : "netcard");
				netcard.put("netcard.online", String.valueOf(nic.isUp()));
				netcard.put("netcard.macaddress", mac(nic.getHardwareAddress()));
				netcard.put("netcard.ipaddress", "");
				netcard.put("netcard.netmask", "");
				for (InterfaceAddress address : nic.getInterfaceAddresses()) {
					if (address.getAddress() instanceof Inet4Address) {
						netcard.put("netcard.ipaddress", nic.isLoopback() ? agentAddress : address.getAddress().getHostAddress());
						netcard.put("netcard.netmask", mask(address.getNetworkPrefixLength()));
					}
				}
				netcards.add(netcard);
			}
		} catch (Exception e) {
			throw new IllegalStateException("读取网卡失败", e);
		}
		return netcards;
	}

	private static String mac(byte[] bytes) {
		StringBuilder mac = new StringBuilder();
		for (int i = 0; bytes != null && i < bytes.length; i++) {
			mac.append(i == 0 ? "" : ":").append(String.format("%02X", bytes[i]));
		}
		return mac.length() == 0 ? "00:00:00:00:00:00" : mac.toString();
	}

	private static String mask(int prefix) {
		long bits = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
		return (bits >> 24) + "." + (bits >> 16 & 0xFF) + "." + (bits >> 8 & 0xFF) + "." + (bits & 0xFF);
	}

	static String read(String file) {
		try {
			return new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
