/*
 * Stand-in for the platform's monitor data service (IMonitorData). Current samples are the rows of
 * mem_db.m_machinedata_current, m_disk_current and m_nic_current; history is in the tables
 * m_minute_*, m_hour_* and m_day_* (machinedata, disk, nic). A group (app or cluster) is the VMs
 * with that vm.appid or the hosts with that host.clusterid.
 */
package com.grid.gridinfo.impl;

import com.grid.gridinfo.IMonitorData;
import com.platform.database.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorData implements IMonitorData {

	private static final String COMPUTE = "select * from mem_db.m_machinedata_current where machineid";

	private static final String GROUP = " in (select ID from modelattribute where ATTRNAME=? and ATTRVALUE=?)";

	public Map<String, String> searchComputeCurrentData(String objId, String objType) {
		return first(Store.rows(COMPUTE + "=? and machinetype=?", objId, objType));
	}

	public List<Map> searchComputeCurrentDatas(List<String> objIdList, String objType) {
		List<Object> values = new ArrayList<Object>(objIdList);
		values.add(objType);
		return Store.rows(COMPUTE + " in (" + marks(objIdList.size()) + ") and machinetype=?", values.toArray());
	}

	public Map<String, String> searchGroupComputeCurrentData(String objId, String objType) {
		return first(Store.rows("select avg(cpu_used_rate) CPU_USED_RATE,avg(memory_used_rate) MEMORY_USED_RATE,"
				+ "sum(memory_size) MEMORY_SIZE,sum(memory_used) MEMORY_USED,sum(disk_used_size) DISK_USED_SIZE,"
				+ "sum(cpu_total) CPU_TOTAL,max(ctime) CTIME from mem_db.m_machinedata_current where machineid" + GROUP,
				member(objType), objId));
	}

	public List<Map> searchComputeHistoryData(String lineType, String objId, Object from, Object to) {
		List<Object> values = new ArrayList<Object>();
		values.add(objId);
		return Store.rows("select ctime _TIME,cpu_used_rate CPURATE,memory_used_rate MEMRATE from "
				+ history(lineType, "machinedata") + " where machineid=?" + range(from, to, values) + " order by ctime",
				values.toArray());
	}

	public Map<String, String> searchDiskCurrentData(String objId, String objType) {
		return first(Store.rows(DISK_SUM + "machineid=? and machinetype=?", objId, objType));
	}

	private static final String DISK_SUM = "select sum(read_speed) READ_SPEED,sum(write_speed) WRITE_SPEED,"
			+ "sum(disksize) DISKSIZE,sum(usedsize) USEDSIZE,sum(rqbs) RQBS,sum(wqbs) WQBS,max(ctime) CTIME"
			+ " from mem_db.m_disk_current where ";

	public Map<String, String> searchGroupDiskCurrentData(String objId, String objType) {
		return first(Store.rows(DISK_SUM + "machineid" + GROUP, member(objType), objId));
	}

	public List<Map> searchEveryDiskCurrentData(String objId, String objType) {
		return Store.rows("select * from mem_db.m_disk_current where machineid=? and machinetype=? order by diskname",
				objId, objType);
	}

	public List<Map> searchDiskHistoryData(String lineType, String objId, String diskName) {
		return Store.rows("select ctime _TIME,read_speed READDATA,write_speed WRITEDATA from " + history(lineType, "disk")
				+ " where machineid=? and diskname=? order by ctime", objId, diskName);
	}

	public List<Map> searchHostRootDisk() {
		return Store.rows("select * from mem_db.m_disk_current where machinetype='host' and diskname='dm-0'");
	}

	/** The minute samples of the last minute_diff seconds. */
	public List<Map> searchMachineCurrent(Map<String, Object> params) {
		return Store.rows("select * from m_minute_machinedata where ctime>date_sub(now(),interval ? second)"
				+ " order by ctime", Long.valueOf(String.valueOf(params.get("minute_diff"))));
	}

	private static final String NET_SUM = "select sum(up_speed) UP_SPEED,sum(down_speed) DOWN_SPEED,max(ctime) CTIME"
			+ " from mem_db.m_nic_current where ";

	public Map<String, String> searchNetCurrentData(String objId, String objType) {
		return first(Store.rows(NET_SUM + "machineid=? and machinetype=?", objId, objType));
	}

	public Map<String, String> searchGroupNetCurrentData(String objId, String objType) {
		return first(Store.rows(NET_SUM + "machineid" + GROUP, member(objType), objId));
	}

	public List<Map> searchNetcardCurrentData(String objId, String objType) {
		return Store.rows("select * from mem_db.m_nic_current where machineid=? and machinetype=? order by networkname",
				objId, objType);
	}

	public List<Map> searchNetHistoryData(String lineType, String objId, String netdevName) {
		return Store.rows("select ctime _TIME,up_speed UPDATA,down_speed DOWNDATA from " + history(lineType, "nic")
				+ " where machineid=? and networkname=? order by ctime", objId, netdevName);
	}

	/** VM NIC samples with the VM's host, filtered by port group and a MAC pattern when given. */
	public Map searchNetPortData(String portGroupId, String macaddress, int begin, int size) {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("select n.*,h.ATTRVALUE HOSTID from mem_db.m_nic_current n"
				+ " left join modelattribute h on h.ID=n.machineid and h.ATTRNAME='vm.hostid' where n.machinetype='vm'");
		if (!"".equals(macaddress)) {
			sql.append(" and n.mac like ?");
			values.add(macaddress);
		}
		if (!"".equals(portGroupId)) {
			sql.append(" and n.mac in (select mac.ATTRVALUE from modelattribute mac, modelattribute pg"
					+ " where mac.ID=pg.ID and mac.ATTRNAME='vnic.macaddress' and pg.ATTRNAME='vnic.portgroupid'"
					+ " and pg.ATTRVALUE=?)");
			values.add(portGroupId);
		}
		return Store.page(sql + " order by n.machineid,n.networkname", values.toArray(), begin, size);
	}

	private static String member(String objType) {
		return "app".equals(objType) ? "vm.appid" : "host.clusterid";
	}

	/** minute and hour lines read the minute table, day and week the hour table, month the day table. */
	private static String history(String lineType, String kind) {
		String level = "month".equals(lineType) ? "day" : "day".equals(lineType) || "week".equals(lineType) ? "hour"
				: "minute";
		return "m_" + level + "_" + kind;
	}

	private static String range(Object from, Object to, List<Object> values) {
		String where = "";
		if (from != null) {
			where += " and ctime>=?";
			values.add(from);
		}
		if (to != null) {
			where += " and ctime<=?";
			values.add(to);
		}
		return where;
	}

	private static Map<String, String> first(List<Map> rows) {
		return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
	}

	private static String marks(int count) {
		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < count; i++) {
			marks.append(",?");
		}
		return marks.toString();
	}
}
