/*
 * Turns monitoring queries, given as parameter maps, into calls on the IMonitorData and IGridData
 * services, which are looked up through Activator on every call. It then reshapes the returned
 * rows, read by upper-case column names, into maps keyed by "monitor.*" names. Each public method
 * validates its inputs with ResParamUtil before reading them, then fetches, then converts field by
 * field. Each numeric field is parsed in its own try block: null or empty becomes zero, and a
 * parse failure also keeps zero, so one bad column never drops a row. searchLoadOrderData and
 * searchDiskSurplussize build their SQL here rather than in the monitor service.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IMonitor;
import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IMonitorData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;
import com.system.SystemException;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MonitorImpl implements IMonitor {

	private static final Logger logger = LoggerFactory
			.getLogger(MonitorImpl.class);

	@Override
	@SuppressWarnings("unchecked")
	public Map searchComputeHistoryData(Map params) {
		// lineType goes to the monitor service as given; the disk and net history methods first
		// check it against day, hour and minute.
		String lineType = (String) params.get("lineType");

		// Validation comes before the toString calls below, which need non-null values for the
		// type and the id.
		ResParamUtil.checkEnumParam("监控对象类型",
				params.get("monitor.obj.type"), "vm,host,app,cluster");
		ResParamUtil.checkResId("监控对象编号", params.get("monitor.obj"));

		params.get("monitor.obj.type").toString();
		String objId = params.get("monitor.obj").toString();

		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());

		// The two null arguments leave the time range to the monitor service; each returned row is
		// read for _TIME, CPURATE and MEMRATE.
		List<Map> dataList = monitor.searchComputeHistoryData(lineType, objId,
				null, null);

		List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();

		for (Map data : dataList) {
			Map map = new HashMap();

			map.put("monitor.obj", objId);
			map.put("monitor.createtime", data.get("_TIME"));
			// Both rates start at 0 and stay 0 if the column is missing, empty or cannot be
			// parsed.
			int cpuRate = 0;
			int memRate = 0;
			try {
				Object cpuRateObj = data.get("CPURATE");
				if (cpuRateObj == null || "".equals(cpuRateObj)) {
					cpuRateObj = 0;
				}
				// The value is scaled by 100 and truncated to int: a stored 0.4567 becomes 45, and
				// 0.999 becomes 99, because the cast drops the fraction instead of rounding.
				cpuRate = (int) (Float.parseFloat(cpuRateObj.toString()) * 100);
			} catch (Exception e) {
                logger.error("历史监控数据cpu利用率不正确,对象编号:" + objId);
			}
			try {
				Object memRateObj = data.get("MEMRATE");
				if (memRateObj == null || "".equals(memRateObj)) {
					memRateObj = 0;
				}
				memRate = (int) (Float.parseFloat(memRateObj.toString()) * 100);
			} catch (Exception e) {
                logger.error("历史监控数据内存利用率不正确,对象编号:" + objId);
			}
			map.put("monitor.cpu.rate", cpuRate);
			map.put("monitor.mem.rate", memRate);

			resultData.add(map);
		}

		// As in the other search methods, the converted list sits under the single key "result".
		Map resultMap = new HashMap();
		resultMap.put("result", resultData);

		return resultMap;
	}

	/*
	 * 根据起始时间和结束时间，计算监控时间级别
	 */
	@SuppressWarnings("unchecked")
	private Map timeLevelCompute(Map params) {
		// Picks a line type from the span between start and end. A missing start defaults to
		// 21600000 ms (six hours) before now, and a missing end defaults to now.
		ResParamUtil.checkEnumParam("监控对象类型",
				params.get("monitor.obj.type"), "vm,host,app,cluster");
		ResParamUtil.checkResId("监控对象编号", params.get("monitor.obj"));

		Date startTime = null;
		Date endTime = null;
		String lineType = null;

		if (params.containsKey("monitor.starttime")) {
			startTime = ResParamUtil.checkDate("开始时间",
					params.get("monitor.starttime"));
		} else {
			startTime = new Date(System.currentTimeMillis() - 21600000);
		}

		if (params.containsKey("monitor.endtime")) {
			endTime = ResParamUtil.checkDate("结束时间",
					params.get("monitor.endtime"));
		} else {
			endTime = new Date(System.currentTimeMillis());
		}

		// If the end is before the start, timeDe is negative, so the point count is negative and
		// the minute level is chosen.
		long timeDe = endTime.getTime() - startTime.getTime();
		// Example: a 10-day span is 864000000 ms; divided by 900000 ms that gives 960 points,
		// which reaches 768 but not 6720, so the level is day.
		long allPointNum = timeDe / (60 * 15 * 1000);// 总点数（每15分钟一个点）
		// At 96 points a day, 23040 points is 240 days, 6720 is 70 days, 768 (32*24) is 8 days and
		// 96 (4*24) is one day. The first threshold reached, checked from the top down, wins.
		if (allPointNum >= 23040) {
			lineType = "month";
		} else if (allPointNum >= 6720) {
			lineType = "week";
		} else if (allPointNum >= 32 * 24) {
			lineType = "day";
		} else if (allPointNum >= 4 * 24) {
			lineType = "hour";
		} else {
			lineType = "minute";
		}

		// The returned map holds Date objects and the chosen level under camel-case keys, not the
		// monitor.* keys used in results.
		Map map = new HashMap();
		map.put("startTime", startTime);
		map.put("endTime", endTime);
		map.put("lineType", lineType);

		return map;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map searchDiskHistoryData(Map params) {
		// Only day, hour and minute are accepted; the level is then passed unchanged to the
		// monitor service.
		String lineType = (String) params.get("lineType");
		ResParamUtil.checkEnumParam("分时级别", lineType, "day,hour,minute");

		ResParamUtil.checkEnumParam("监控对象类型",
				params.get("monitor.obj.type"), "vm,host,app,cluster");
		ResParamUtil.checkResId("监控对象编号", params.get("monitor.obj"));

		String objType = params.get("monitor.obj.type").toString();
		String objId = params.get("monitor.obj").toString();
		// The disk name is optional; when monitor.diskname is absent it stays null and is passed
		// as null to the service.
		String diskName = (String) params.get("monitor.diskname");
		// Host disks are resolved through the grid by the composite id objId_diskName, so host h1
		// with disk sda is looked up as h1_sda.
		if ("host".equals(objType) && diskName != null) {
			IGridData grid = (IGridData) Activator
					.getReferenceService(IGridData.class.getName());
			Map<String, String> diskInfo = grid.getResInfo(objId + "_"
					+ diskName);
			// An empty info map means no such disk is registered, and the call aborts with
			// SystemException.
			if (diskInfo.isEmpty()) {
				throw new SystemException("物理主机磁盘" + diskName + "不存在");
			}
			// A host disk mounted at the root is queried under the name dm-0 instead of its own
			// name; searchDiskSurplussize reads dm-0 rows as well.
			if ("/".equals(diskInfo.get("disk.mount"))) {
				diskName = "dm-0";
			}
		} else if ("vm".equals(objType) && diskName != null) {
			// A VM disk name is itself a resource id, so it only has to pass checkResId and is not
			// rewritten.
			ResParamUtil.checkResId("虚拟机磁盘编号", diskName);
		}

		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());

		List<Map> dataList = monitor.searchDiskHistoryData(lineType, objId,
				diskName);

		List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();

		for (Map data : dataList) {
			Map map = new HashMap();

			map.put("monitor.obj", objId);
			map.put("monitor.createtime", data.get("_TIME"));
			// Speeds are longs and default to 0 for null, empty or unparsable columns.
			long writespeed = 0;
			long readspeed = 0;
			try {
				Object writespeedObj = data.get("WRITEDATA");
				if (writespeedObj == null || "".equals(writespeedObj)) {
					writespeedObj = 0;
				}
				// The long cast applies before the /100, so the division is on integers. For
				// WRITEDATA 3000: 3000/1024 = 2.93, times 100 = 292.97, truncated to 292, and
				// 292/100 = 2. The result is the whole-number quotient by 1024, with the fraction
				// dropped.
				writespeed = (long) ((Float.parseFloat(writespeedObj.toString()) / 1024f) * 100) / 100;
			} catch (Exception e) {
                logger.error("历史监控数据磁盘写入速度不正确对象编号:" + objId);
			}
			try {
				Object readspeedObj = data.get("READDATA");
				if (readspeedObj == null || "".equals(readspeedObj)) {
					readspeedObj = 0;
				}
				readspeed = (long) ((Float.parseFloat(readspeedObj.toString()) / 1024f) * 100) / 100;
			} catch (Exception e) {
                logger.error("历史监控数据磁盘读取速度不正确对象编号:" + objId);
			}
			map.put("monitor.disk.writespeed", writespeed);
			map.put("monitor.disk.readspeed", readspeed);

			resultData.add(map);
		}

		Map resultMap = new HashMap();
		resultMap.put("result", resultData);

		return resultMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map searchNetHistoryData(Map params) {
		String lineType = (String) params.get("lineType");
		// Only day, hour and minute are accepted for network history too.
		ResParamUtil.checkEnumParam("分时级别", lineType, "day,hour,minute");

		ResParamUtil.checkEnumParam("监控对象类型",
				params.get("monitor.obj.type"), "vm,host,app,cluster");
		ResParamUtil.checkResId("监控对象编号", params.get("monitor.obj"));

		String objType = params.get("monitor.obj.type").toString();
		String objId = params.get("monitor.obj").toString();
		// When the network device name is absent, it stays null and the service is queried with
		// null.
		String netdevName = (String) params.get("monitor.netdevname");

		// For hosts the device only has to exist under the composite id objId_netdevName; the name
		// itself is sent unchanged.
		if ("host".equals(objType) && netdevName != null) {
			ResParamUtil.checkResId("物理主机网卡", objId + "_" + netdevName);
		} else if ("vm".equals(objType) && netdevName != null) {
			ResParamUtil.checkResId("虚拟网卡编号", netdevName);
			// VM NICs are queried by a tap device name built from the first 11 characters of the
			// NIC id: abcdefghijklmnop becomes tapabcdefghijk. An id shorter than 11 characters
			// makes substring throw.
			netdevName = "tap" + netdevName.substring(0, 11);
		}

		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());

		List<Map> dataList = monitor.searchNetHistoryData(lineType, objId,
				netdevName);

		List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();

		for (Map data : dataList) {
			Map map = new HashMap();

			map.put("monitor.obj", objId);
			map.put("monitor.createtime", data.get("_TIME"));

			long upspeed = 0;
			long downspeed = 0;
			try {
				Object upspeedObj = data.get("UPDATA");
				if (upspeedObj == null || "".equals(upspeedObj)) {
					upspeedObj = 0;
				}
				// Same integer conversion as the disk speeds: 2048 gives 2 and 1000 gives 0.
				upspeed = (long) ((Float.parseFloat(upspeedObj.toString()) / 1024f) * 100) / 100;
			} catch (Exception e) {
                logger.error("历史监控数据网络上行速度不正确,对象编号:" + objId);
			}
			try {
				Object downspeedObj = data.get("DOWNDATA");
				if (downspeedObj == null || "".equals(downspeedObj)) {
					downspeedObj = 0;
				}
				downspeed = (long) ((Float.parseFloat(downspeedObj.toString()) / 1024f) * 100) / 100;
			} catch (Exception e) {
                logger.error("历史监控数据网络下行速度不正确,对象编号:" + objId);
			}
			map.put("monitor.net.upspeed", upspeed);
			map.put("monitor.net.downspeed", downspeed);

			resultData.add(map);
		}

		Map resultMap = new HashMap();
		resultMap.put("result", resultData);

		return resultMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map searchComputeCurrentData(Map params) {
		ResParamUtil.checkEnumParam("监控对象类型",
				params.get("monitor.obj.type"), "vm,host,app,cluster");
		ResParamUtil.checkResId("监控对象编号", params.get("monitor.obj"));

		String objType = params.get("monitor.obj.type").toString();
		String objId = params.get("monitor.obj").toString();

		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());

		Map<String, String> map = null;
		// vm and host are single machines, while app and cluster go to the group query. The type
		// check above allows no other value, so map is null only when the service itself returns
		// null.
		if ("vm".equals(objType) || "host".equals(objType)) {
			map = monitor.searchComputeCurrentData(objId, objType);
		} else if ("app".equals(objType) || "cluster".equals(objType)) {
			map = monitor.searchGroupComputeCurrentData(objId, objType);
		}
		// A null service result is returned as null, not as an empty result map, so callers must
		// handle null.
		if (map == null) {
			return null;
		}

		Map resultData = new HashMap();

		int cpuRate = 0;
		int memRate = 0;
		long memSize = 0;
		long memUsedSize = 0;
		long diskUsedSize = 0;
		try {
			String cpuRateObj = map.get("CPU_USED_RATE");
			if (cpuRateObj == null || "".equals(cpuRateObj)) {
				cpuRateObj = "0";
			}
			// As in the history method, 0.5 becomes 50 and the fraction of a percent is truncated.
			cpuRate = (int) (Float.parseFloat(cpuRateObj) * 100);
		} catch (Exception e) {
            logger.error("实时监控数据cpu利用率不正确,对象编号:" + objId);
		}
		try {
			String memRateObj = map.get("MEMORY_USED_RATE");
			if (memRateObj == null || "".equals(memRateObj)) {
				memRateObj = "0";
			}
			memRate = (int) (Float.parseFloat(memRateObj) * 100);
		} catch (Exception e) {
            logger.error("实时监控数据内存利用率不正确,对象编号:" + objId);
		}

		try {
			String memSizeObj = map.get("MEMORY_SIZE");
			if (memSizeObj == null || "".equals(memSizeObj)) {
				memSizeObj = "0";
			}
			// MEMORY_SIZE must be an integer string: 8388608 becomes 8192, while a decimal such as
			// 2048.5 fails Long.parseLong and leaves 0.
			memSize = Long.parseLong(memSizeObj) / 1024;
		} catch (Exception e) {
            logger.error("实时监控内存容量不正确,对象编号:" + objId);
		}
		try {
			String memUsedSizeObj = map.get("MEMORY_USED");
			if (memUsedSizeObj == null || "".equals(memUsedSizeObj)) {
				memUsedSizeObj = "0";
			}
			// MEMORY_USED is parsed as a double, so decimals are accepted, then truncated after
			// dividing by 1024. A failure here leaves 0 without a log entry.
			memUsedSize = (long) (Double.parseDouble(memUsedSizeObj) / 1024);
		} catch (Exception e) {
		}
		try {
			String diskUsedSizeObj = map.get("DISK_USED_SIZE");
			if (diskUsedSizeObj == null || "".equals(diskUsedSizeObj)) {
				diskUsedSizeObj = "0";
			}
			// Disk usage is not scaled, only truncated to a whole number.
			diskUsedSize = (long) Double.parseDouble(diskUsedSizeObj);
		} catch (Exception e) {
		}

		resultData.put("monitor.obj", objId);
		resultData.put("monitor.createtime", map.get("CTIME"));
		resultData.put("monitor.cpu.rate", cpuRate);
		resultData.put("monitor.mem.rate", memRate);
		// CPU_TOTAL is copied as the service returned it, without parsing.
		resultData.put("monitor.cpu.num", map.get("CPU_TOTAL"));
		resultData.put("monitor.mem.size", memSize);
		resultData.put("monitor.mem.usedsize", memUsedSize);
		resultData.put("monitor.disk.usedsize.total", diskUsedSize);

		Map resultMap = new HashMap();
		resultMap.put("result", resultData);

		return resultMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map searchComputeCurrentDatas(Map params) {
		ResParamUtil.checkEnumParam("监控对象类型",
				params.get("monitor.obj.type"), "vm,host,app,cluster");
		// A value that is not a List fails the cast and is reported as a format error; the element
		// type is not checked.
		List<String> objIdList = null;
		try {
			objIdList = (List<String>) params.get("monitor.objids");
		} catch (Exception e) {
            throw new SystemException("监控对象编号列表，格式不正确");
		}
		// A null or empty id list is rejected before any service lookup.
		if (objIdList == null || objIdList.size() == 0) {
			throw new SystemException("监控对象编号列表，不能为空");
		}
		String objType = params.get("monitor.obj.type").toString();

		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());

		List<Map> dataList = monitor.searchComputeCurrentDatas(objIdList,
				objType);
		// An empty answer is only logged; the call still returns a result map holding an empty
		// list.
		if (dataList.size() == 0) {
			logger.error("批量查询，当前时间没有监控数据!");
		}

		List<Map<String, String>> resultData = new ArrayList<Map<String, String>>();

		for (Map data : dataList) {
			Map map = new HashMap();

			// Each row names its own machine through MACHINEID, because a batch covers several
			// objects.
			map.put("monitor.obj", data.get("MACHINEID"));
			map.put("monitor.createtime", data.get("CTIME"));

			int cpuRate = 0;
			int memRate = 0;
			long memSize = 0;
			long memUsedSize = 0;
			long diskUsedSize = 0;
			try {
				Object cpuRateObj = data.get("CPU_USED_RATE");
				if (cpuRateObj == null || "".equals(cpuRateObj)) {
					cpuRateObj = 0;
				}
				cpuRate = (int) (Float.parseFloat(cpuRateObj.toString()) * 100);
			} catch (Exception e) {
                logger.error("实时批量监控CPU利用率不正确,对象编号:"
                        + data.get("MACHINEID"));
			}
			try {
				Object memRateObj = data.get("MEMORY_USED_RATE");
				if (memRateObj == null || "".equals(memRateObj)) {
					memRateObj = 0;
				}
				memRate = (int) (Float.parseFloat(memRateObj.toString()) * 100);
			} catch (Exception e) {
                logger.error("实时批量监控内存利用率不正确,对象编号:"
                        + data.get("MACHINEID"));
			}
			try {
				Object memSizeObj = data.get("MEMORY_SIZE");
				if (memSizeObj == null || "".equals(memSizeObj)) {
					memSizeObj = 0;
				}
				memSize = Long.parseLong(memSizeObj.toString()) / 1024;
			} catch (Exception e) {
			}
			try {
				Object memUsedSizeObj = data.get("MEMORY_USED");
				if (memUsedSizeObj == null || "".equals(memUsedSizeObj)) {
					memUsedSizeObj = 0;
				}
				// Here MEMORY_USED goes through float and an int cast before widening to long, so
				// a quotient above 2147483647 saturates at that value.
				memUsedSize = (int) (Float.parseFloat(memUsedSizeObj
						.toString()) / 1024);
			} catch (Exception e) {
			}
			try {

				Object diskUsedSizeObj = data.get("DISK_USED_SIZE");
				if (diskUsedSizeObj == null || "".equals(diskUsedSizeObj)) {
					diskUsedSizeObj = "0";
				}
				// The value is cast to String before parsing; any other type fails the cast and 0
				// is kept without a log entry.
				diskUsedSize = (long) Double
						.parseDouble((String) diskUsedSizeObj);
			} catch (Exception e) {
			}

			map.put("monitor.cpu.rate", cpuRate);
			map.put("monitor.mem.rate", memRate);
			map.put("monitor.cpu.num", data.get("CPU_TOTAL"));
			map.put("monitor.mem.size", memSize);
			map.put("monitor.mem.usedsize", memUsedSize);
			map.put("monitor.disk.usedsize.total", diskUsedSize);

			resultData.add(map);
		}

		Map resultMap = new HashMap();
		resultMap.put("result", resultData);

		return resultMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map searchDiskCurrentData(Map params) {
		ResParamUtil.checkEnumParam("监控对象类型",
				params.get("monitor.obj.type"), "vm,host,app,cluster");
		ResParamUtil.checkResId("监控对象编号", params.get("monitor.obj"));

		String objType = params.get("monitor.obj.type").toString();
		String objId = params.get("monitor.obj").toString();

		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());

		Map<String, String> map = null;
		if ("vm".equals(objType) || "host".equals(objType)) {
			// Same dispatch as the compute method: single machines versus app or cluster groups.
			map = monitor.searchDiskCurrentData(objId, objType);
		} else if ("app".equals(objType) || "cluster".equals(objType)) {
			map = monitor.searchGroupDiskCurrentData(objId, objType);
		}
		if (map == null) {
			return null;
		}

		Map resultData = new HashMap();

		long readSpeed = 0;
		long writeSpeed = 0;
		long disksize = 0;
		long usedsize = 0;
		try {
			String readSpeedObj = map.get("READ_SPEED");
			if (readSpeedObj == null || "".equals(readSpeedObj)) {
				readSpeedObj = "0";
			}
			// Speeds use the same truncated quotient by 1024, for example 5120 gives 5.
			readSpeed = (long) ((Float.parseFloat(readSpeedObj) / 1024f) * 100) / 100;
		} catch (Exception e) {
            logger.error("实时监控磁盘读取速度不正确,对象编号:" + objId);
		}
		try {
			String writeSpeedObj = map.get("WRITE_SPEED");
			if (writeSpeedObj == null || "".equals(writeSpeedObj)) {
				writeSpeedObj = "0";
			}
			writeSpeed = (long) ((Float.parseFloat(writeSpeedObj) / 1024f) * 100) / 100;
		} catch (Exception e) {
            logger.error("实时监控磁盘写入速度不正确,对象编号:" + objId);
		}
		try {
			String disksizeObj = map.get("DISKSIZE");
			if (disksizeObj == null || "".equals(disksizeObj)) {
				disksizeObj = "0";
			}
			// Disk size and used size are divided by 1024 as integers: 10485760 becomes 10240, and
			// a decimal string leaves 0.
			disksize = Long.parseLong(disksizeObj) / 1024;
		} catch (Exception e) {
            logger.error("实时监控磁盘容量不正确,对象编号:" + objId);
		}
		try {
			String usedsizeObj = map.get("USEDSIZE");
			if (usedsizeObj == null || "".equals(usedsizeObj)) {
				usedsizeObj = "0";
			}
			usedsize = Long.parseLong(usedsizeObj) / 1024;
		} catch (Exception e) {
            logger.error("实时监控磁盘使用量不正确,对象编号:" + objId);
		}

		resultData.put("monitor.obj", objId);
		resultData.put("monitor.createtime", map.get("CTIME"));
		resultData.put("monitor.disk.writespeed", writeSpeed);
		resultData.put("monitor.disk.readspeed", readSpeed);
		resultData.put("monitor.disk.size", disksize);
		// RQBS and WQBS are copied raw, without parsing.
		resultData.put("monitor.disk.rqbs", map.get("RQBS"));
		resultData.put("monitor.disk.wqbs", map.get("WQBS"));
		resultData.put("monitor.disk.usedsize", usedsize);

		Map resultMap = new HashMap();
		resultMap.put("result", resultData);

		return resultMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map searchNetCurrentData(Map params) {
		ResParamUtil.checkEnumParam("监控对象类型",
				params.get("monitor.obj.type"), "vm,host,app,cluster");
		ResParamUtil.checkResId("监控对象编号", params.get("monitor.obj"));

		String objType = params.get("monitor.obj.type").toString();
		String objId = params.get("monitor.obj").toString();

		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());

		Map<String, String> map = null;
		if ("vm".equals(objType) || "host".equals(objType)) {
			// The network figures use the same vm/host versus app/cluster dispatch and the same
			// null return.
			map = monitor.searchNetCurrentData(objId, objType);
		} else if ("app".equals(objType) || "cluster".equals(objType)) {
			map = monitor.searchGroupNetCurrentData(objId, objType);
		}
		if (map == null) {
			return null;
		}

		Map resultData = new HashMap();

		long upSpeed = 0;
		long downSpeed = 0;
		try {
			String upSpeedObj = map.get("UP_SPEED");
			if (upSpeedObj == null || "".equals(upSpeedObj)) {
				upSpeedObj = "0";
			}
			upSpeed = (long) (((Float.parseFloat(upSpeedObj) / 1024f) * 100)) / 100;
		} catch (Exception e) {
            logger.error("实时监控网络上行速度不正确,对象编号:" + objId);
		}
		try {
			String downSpeedObj = map.get("DOWN_SPEED");
			if (downSpeedObj == null || "".equals(downSpeedObj)) {
				downSpeedObj = "0";
			}
			downSpeed = (long) ((Float.parseFloat(downSpeedObj) / 1024f) * 100) / 100;
		} catch (Exception e) {
            logger.error("实时监控网络下行速度不正确,对象编号:" + objId);
		}

		resultData.put("monitor.obj", objId);
		resultData.put("monitor.createtime", map.get("CTIME"));
		resultData.put("monitor.net.upspeed", upSpeed);
		resultData.put("monitor.net.downspeed", downSpeed);

		Map resultMap = new HashMap();
		resultMap.put("result", resultData);

		return resultMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	/**
	 * 批量查询负载排名监控信息
	 * params 参数
	 */
	public Map searchLoadOrderData(Map params) {
		// Ranking is limited to vm and host, to six load columns, to 1 to 30 results and to asc or
		// desc. These checks matter because loadType, timeLevel, orderType and objnum are all
		// concatenated into the SQL text.
		ResParamUtil.checkEnumParam("监控对象类型",
				params.get("monitor.obj.type"), "vm,host");
		ResParamUtil
				.checkEnumParam(
						"负载类型",
						params.get("monitor.load.type"),
						"cpu_used_rate,memory_used_rate,read_speed,write_speed,up_speed,down_speed");
		ResParamUtil.checkIntegerParam("获取数量",
				params.get("monitor.obj.num"), 1, 30);
		// Without monitor.time.level, the window is the last hour.
		String timeLevel = "hour";
		if (params.containsKey("monitor.time.level")) {
			ResParamUtil.checkEnumParam("时间级别",
					params.get("monitor.time.level"), "hour,day,month");
			timeLevel = (String) params.get("monitor.time.level");
		}
		ResParamUtil.checkEnumParam("排序方式",
				params.get("monitor.order.type"), "asc,desc");

		String objType = params.get("monitor.obj.type").toString();
		String objnum = params.get("monitor.obj.num").toString();
		String orderType = params.get("monitor.order.type").toString();
		String loadType = params.get("monitor.load.type").toString();
		String sql = null;

		String queryTable = null;// 查询表
		// Each time level reads the table one step finer: hour reads the minute table, day the
		// hour table and month the day table. The same word forms the interval, so day gives ctime
		// > date_sub(now(), interval 1 day) over m_hour_machinedata.
		if ("cpu_used_rate".equals(loadType)// CPU内存负载的混合查询
				|| "memory_used_rate".equals(loadType)) {
			if ("hour".equals(timeLevel)) {
				queryTable = "m_minute_machinedata";
			} else if ("day".equals(timeLevel)) {
				queryTable = "m_hour_machinedata";
			} else if ("month".equals(timeLevel)) {
				queryTable = "m_day_machinedata";
			}

			// CPU and memory rank each machine by the average of the chosen column; "+0" forces
			// numeric evaluation, and cpu_total and memory_size come along for display. The single
			// ? binds ma.machinetype.
			sql = "select m.id,m.name,avg(ma." + loadType
					+ "+0) mdata , ma.cpu_total ,ma.memory_size from "
					+ "modelelement m," + queryTable + " ma "
					+ " where m.id=ma.machineid and ma.machinetype=? and "
					+ "ma.ctime>date_sub(now(),interval 1 " + timeLevel + ")"
					+

					" group by ma.machineid order by mdata " + orderType
					+ " limit " + objnum;

		} else if ("read_speed".equals(loadType)
				|| "write_speed".equals(loadType)) {
			if ("hour".equals(timeLevel)) {
				queryTable = "m_minute_disk";
			} else if ("day".equals(timeLevel)) {
				queryTable = "m_hour_disk";
			} else if ("month".equals(timeLevel)) {
				queryTable = "m_day_disk";
			}

			// Disk loads are averaged per machine and disk in the inner query, then summed per
			// machine name in the outer one, so a host with two disks averaging 100 and 50 ranks
			// at 150. Here the ? binds m.subtype.
			sql = "select gp.id,gp.name,sum(gp.mdata) mdata "
					+ "from(select m.id,m.name,diskname,avg(d." + loadType
					+ "+0) mdata from modelelement m," + queryTable
					+ " d where m.id=d.machineid and m.subtype=? and d.ctime>"
					+ "date_sub(now(),interval 1 " + timeLevel + ") group by "
					+ "machineid,diskname) gp group by gp.name order by mdata "
					+ orderType + " limit " + objnum;

		} else if ("up_speed".equals(loadType)
				|| "down_speed".equals(loadType)) {
			if ("hour".equals(timeLevel)) {
				queryTable = "m_minute_nic";
			} else if ("day".equals(timeLevel)) {
				queryTable = "m_hour_nic";
			} else if ("month".equals(timeLevel)) {
				queryTable = "m_day_nic";
			}

			// Network loads follow the disk pattern: averaged per machine and network name, then
			// summed per machine name.
			sql = "select gp.id,gp.name,sum(gp.mdata) mdata "
					+ "from(select m.id,m.name,networkname,avg(d." + loadType
					+ "+0) mdata from modelelement m," + queryTable
					+ " d where m.id=d.machineid and m.subtype=? and d.ctime>"
					+ "date_sub(now(),interval 1 " + timeLevel + ") group by "
					+ "machineid,networkname) gp group by gp.name order by " + "mdata "
					+ orderType + " limit " + objnum;

		}

		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());

		// objType is the only bound parameter in each of the three statements.
		List<Map> list = grid.searchData(new Object[] { objType }, sql);

		List<Map> rsList = new ArrayList<Map>();

		for (Map map : list) {
			Map dataMap = new HashMap();
			dataMap.put("monitor.obj.type", objType);
			dataMap.put("monitor.load.type", loadType);
			dataMap.put("monitor.objid", map.get("ID"));
			dataMap.put("monitor.objname", map.get("NAME"));

			if ("cpu_used_rate".equals(loadType)
					|| "memory_used_rate".equals(loadType)) {

				// This parse sits outside the try below, so a missing or non-integer MEMORY_SIZE
				// ends the whole call with an exception. A value of 8388608 is shown as 8192MB.
				dataMap.put("monitor.memory.size",
						Integer.parseInt(map.get("MEMORY_SIZE").toString())
								/ (1024)
								+ "MB");
				// The CPU count is shown with the Chinese character for cores appended.
				dataMap.put("monitor.cpu.total", map.get("CPU_TOTAL") + "核");
			}

			Object data = map.get("MDATA");

			long mdata = 0;
			try {
				if ("cpu_used_rate".equals(loadType)
						|| "memory_used_rate".equals(loadType)) {
					// Rates become hundredfold longs (0.35 gives 35), and speeds the truncated
					// quotient by 1024 as in the history methods. MDATA must be a String,
					// otherwise the cast fails and 0 is kept.
					mdata = (long) (Float.parseFloat((String) data) * 100);
				} else {
					mdata = (long) ((Float.parseFloat((String) data) / 1024f) * 100) / 100;
				}

			} catch (Exception e) {
                logger.error("实时负载排行监控数据" + loadType + "不正确,对象编号:"
                        + map.get("ID"));
			}

			dataMap.put("monitor.value", Math.abs(mdata));// 防止为负数

			rsList.add(dataMap);

		}

		Map rsMap = new HashMap();
		rsMap.put("result", rsList);

		return rsMap;
	}

	/**
	 * 
	 * 查询网络流量监控数据
	 * params 参数
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map searchNetPortData(Map params) {
		// The page start is accepted from 1 upward and the page size is capped at 30; both are
		// then parsed as ints for the monitor service.
		ResParamUtil.checkIntegerParam("分页起始位置",
				params.get("page.startnum"), 1, 1000000000);
		ResParamUtil.checkIntegerParam("每页数量",
				params.get("page.everypagenum"), 1, 30);
		// An absent or empty port group id is sent as an empty string; the MAC filter below does
		// the same.
		String portGroupId = "";
		if (params.containsKey("monitor.portgroupid")
				&& !"".equals(params.get("monitor.portgroupid"))) {
			portGroupId = params.get("monitor.portgroupid").toString();
		}
		int begin = Integer.parseInt(params.get("page.startnum").toString());
		int size = Integer.parseInt(params.get("page.everypagenum").toString());

		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());
		String macaddress = "";
		if (params.containsKey("vnic.macaddress")
				&& !"".equals(params.get("vnic.macaddress"))) {
			// The MAC is wrapped in %, the SQL wildcard, so a fragment such as 52:54 can match a
			// full address.
			macaddress = "%" + String.valueOf(params.get("vnic.macaddress"))
					+ "%";
		}

		Map returnMap = monitor.searchNetPortData(portGroupId, macaddress,
				begin, size);
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		// All vnics are loaded once per call and scanned again for each data row below, so the
		// work grows with rows times vnics.
		List<Map<String, String>> vnics = grid.searchResByType(null, "vnic");

		Map resultData = new HashMap();
		// dataCount is set before the null check, so the early return still reports the count.
		resultData.put("dataCount", returnMap.get("count"));

		Object objList = returnMap.get("result");
		if (objList == null) {
			return resultData;
		}

		List<Map> dataList = (List<Map>) objList;

		List rsList = new ArrayList();
		for (Map<String, String> data : dataList) {
			Map newMap = new HashMap();
			newMap.put("monitor.vnic.name", data.get("NETWORKNAME"));
			newMap.put("monitor.vnic.vmid", data.get("MACHINEID"));
			newMap.put("monitor.vnic.vmhostid", data.get("HOSTID"));
			newMap.put("monitor.vnic.macaddress", data.get("MAC"));
			// The first vnic whose MAC equals the row's MAC supplies the port group and, if it is
			// non-empty, the IP address. A row with no MAC or no match gets neither key.
			for (Map<String, String> vnic : vnics) {
				String mac = data.get("MAC");
				if (mac != null && mac.equals(vnic.get("vnic.macaddress"))) {
					newMap.put("monitor.portgroupid",
							vnic.get("vnic.portgroupid"));
					if (vnic.containsKey("vnic.ipaddress")
							&& !"".equals(vnic.get("vnic.ipaddress"))) {
						newMap.put("monitor.vnic.ipaddress",
								vnic.get("vnic.ipaddress"));
					}
					break;
				}
			}
			long upSpeed = 0;
			long downSpeed = 0;
			try {
				String upSpeedObj = data.get("UP_SPEED");
				if (upSpeedObj == null || "".equals(upSpeedObj)) {
					upSpeedObj = "0";
				}
				// Up and down speeds use the truncated quotient by 1024, for example 3072 gives 3.
				upSpeed = (long) (((Float.parseFloat(upSpeedObj) / 1024f) * 100)) / 100;
			} catch (Exception e) {
                logger.error("网络流量监控数据网络上行速度不正确，对象编号:" + data.get("MACHINEID"));
			}
			try {
				String downSpeedObj = data.get("DOWN_SPEED");
				if (downSpeedObj == null || "".equals(downSpeedObj)) {
					downSpeedObj = "0";
				}
				downSpeed = (long) (((Float.parseFloat(downSpeedObj) / 1024f) * 100)) / 100;
			} catch (Exception e) {
                logger.error("网络流量监控数据网络下行速度不正确，对象编号:"
                        + data.get("MACHINEID"));
			}
			newMap.put("monitor.vnic.downspeed", downSpeed);
			newMap.put("monitor.vnic.upspeed", upSpeed);
			rsList.add(newMap);
		}

		resultData.put("result", DataUtil.addNametoResInfo(rsList));

		return resultData;
	}

	/**
	 * 
	 * 查询物理机或虚拟机每块磁盘当前的信息
	 * params 参数
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map searchEveryDiskCurrentData(Map params) {
		ResParamUtil.checkEnumParam("监控对象类型",
				params.get("monitor.obj.type"), "vm,host,app,cluster");
		ResParamUtil.checkResId("监控对象编号", params.get("monitor.obj"));

		String objType = params.get("monitor.obj.type").toString();
		String objId = params.get("monitor.obj").toString();

		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());

		List<Map> disks = null;
		// Only vm and host are queried; for app or cluster, disks stays null and the method
		// returns null.
		if ("vm".equals(objType) || "host".equals(objType)) {
			disks = monitor.searchEveryDiskCurrentData(objId, objType);
		}
		if (disks == null) {
			return null;
		}

		List rsList = new ArrayList();

		for (Map<String, String> map : disks) {
			Map resultData = new HashMap();
			long readSpeed = 0;
			long writeSpeed = 0;
			String diskId = "";
			// diskId is the part after the last slash: /dev/vda gives vda. A name without a slash
			// is kept whole, because lastIndexOf returns -1 and the substring starts at 0.
			if ("".equals(map.get("DISKNAME")) || map.get("DISKNAME") == null) {
				diskId = "";
			} else {
				diskId = map
						.get("DISKNAME")
						.substring(
								map.get("DISKNAME").lastIndexOf("/") + 1,
								map.get("DISKNAME").length());
			}

			try {
				String readSpeedObj = map.get("READ_SPEED");
				if (readSpeedObj == null || "".equals(readSpeedObj)) {
					readSpeedObj = "0";
				}
				readSpeed = (long) ((Float.parseFloat(readSpeedObj) / 1024f) * 100) / 100;
			} catch (Exception e) {
                logger.error("实时监控磁盘读取速度不正确,对象编号:" + objId);
			}
			try {
				String writeSpeedObj = map.get("WRITE_SPEED");
				if (writeSpeedObj == null || "".equals(writeSpeedObj)) {
					writeSpeedObj = "0";
				}
				writeSpeed = (long) ((Float.parseFloat(writeSpeedObj) / 1024f) * 100) / 100;
			} catch (Exception e) {
                logger.error("实时监控磁盘写入速度不正确,对象编号:" + objId);
			}
			try {
				String disksizeObj = map.get("DISKSIZE");
				if (disksizeObj == null || "".equals(disksizeObj)) {
					disksizeObj = "0";
				}
				long disksize = Long.parseLong(disksizeObj) / 1024;
			} catch (Exception e) {
                logger.error("实时监控磁盘容量不正确,对象编号:" + objId);
			}
			try {
				String usedsizeObj = map.get("USEDSIZE");
				if (usedsizeObj == null || "".equals(usedsizeObj)) {
					usedsizeObj = "0";
				}
				long usedsize = Long.parseLong(usedsizeObj) / 1024;
			} catch (Exception e) {
                logger.error("实时监控磁盘使用量不正确,对象编号:" + objId);
			}

			resultData.put("monitor.obj", objId);
			resultData.put("monitor.diskid", diskId);
			resultData.put("monitor.createtime", map.get("CTIME"));
			resultData.put("monitor.disk.writespeed", writeSpeed);
			resultData.put("monitor.disk.readspeed", readSpeed);
			// Size and used size are reported from CAPACITY and ALLOCATION as returned, without
			// the /1024 scaling that searchDiskCurrentData applies.
			resultData.put("monitor.disk.size", map.get("CAPACITY"));
			resultData.put("monitor.disk.rqbs", map.get("RQBS"));
			resultData.put("monitor.disk.wqbs", map.get("WQBS"));
			resultData.put("monitor.disk.usedsize", map.get("ALLOCATION"));

			rsList.add(resultData);
		}

		Map resultMap = new HashMap();
		resultMap.put("result", rsList);

		return resultMap;
	}

	/**
	 * 
	 * 查询网卡的当前流量信息
	 * params 参数
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map searchNetcardCurrentData(Map params) {
		ResParamUtil.checkEnumParam("监控对象类型",
				params.get("monitor.obj.type"), "vm,host");
		ResParamUtil.checkResId("监控对象编号", params.get("monitor.obj"));

		String objType = params.get("monitor.obj.type").toString();
		String objId = params.get("monitor.obj").toString();

		IMonitorData monitor = (IMonitorData) Activator
				.getReferenceService(IMonitorData.class.getName());
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());

		// Only vm and host pass the check above, so netMap is null only when the service returns
		// null, and then the method returns null.
		List<Map> netMap = null;
		if ("vm".equals(objType) || "host".equals(objType)) {
			netMap = monitor.searchNetcardCurrentData(objId, objType);
		}
		if (netMap == null) {
			return null;
		}

		// Vnics are looked up by vnic.vmid equal to objId, whichever of the two object types was
		// given.
		List<Map<String, String>> vmVnics = grid.searchRes("vnic.vmid", objId);
		List rsList = new ArrayList();
		for (Map map : netMap) {
			Map newMap = new HashMap();
			String vnicId = "";
			for (Map<String, String> vnic : vmVnics) {
				// Each card row is matched by MAC against the object's vnics, and the first match
				// gives the id; with no match, monitor.netcardid stays empty. A row whose MAC is
				// null throws here, outside any try.
				if (map.get("MAC").equals(vnic.get("vnic.macaddress"))) {
					String mac = (String) map.get("MAC");
					vnicId = vnic.get("vnic.id");
					break;
				}
			}
			newMap.put("monitor.netcardid", vnicId);
			newMap.put("monitor.obj", objId);
			newMap.put("monitor.netcardmac", map.get("MAC"));

			long upSpeed = 0;
			long downSpeed = 0;
			try {
				String upSpeedObj = (String) map.get("UP_SPEED");
				if (upSpeedObj == null || "".equals(upSpeedObj)) {
					upSpeedObj = "0";
				}
				// Same speed conversion as elsewhere: 1536 becomes 1.
				upSpeed = (long) (((Float.parseFloat(upSpeedObj) / 1024f) * 100)) / 100;
			} catch (Exception e) {
                logger.error("网络流量监控数据网络上行速度不正确，对象编号:" + map.get("MACHINEID"));
			}
			try {
				String downSpeedObj = (String) map.get("DOWN_SPEED");
				if (downSpeedObj == null || "".equals(downSpeedObj)) {
					downSpeedObj = "0";
				}
				downSpeed = (long) (((Float.parseFloat(downSpeedObj) / 1024f) * 100)) / 100;
			} catch (Exception e) {
                logger.error("网络流量监控数据网络下行速度不正确，对象编号:" + map.get("MACHINEID"));
			}
			newMap.put("monitor.net.downspeed", downSpeed);
			newMap.put("monitor.net.upspeed", upSpeed);
			newMap.put("monitor.createtime", map.get("CTIME"));
			rsList.add(newMap);
		}

		Map resultMap = new HashMap();
		resultMap.put("result", rsList);

		return resultMap;
	}

	@Override
	public Map searchDiskSurplussize(Map params) {
		DBAccessOperate db = null;
		// hostIds is read without validation; a null or empty list throws inside the try, and the
		// method then returns null.
		List<String> objIds = (List<String>) params.get("hostIds");
		try {
			db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
			Object[] args = objIds.toArray();
			StringBuffer pix = new StringBuffer();
			// One ? is added per host id: two ids give "?,?," and the trailing comma is cut below.
			// The ids bind in list order through args.
			for (String s : objIds) {
				pix.append("?,");
			}
			String prep = pix.toString();
			prep = prep.substring(0, prep.length() - 1);
			// Only rows for the dm-0 disk are read, the name that searchDiskHistoryData uses for a
			// root-mounted host disk.
			String sql = "select machineid,allocation, capacity from mem_db.m_disk_current where machineid in("
					+ prep + ") and diskname='dm-0' ";
			db.setSQL(sql);
			db.setParameters(args);
			ResultSet rs = db.executeOnlineQuery();
			List<Map> rsList = DataObjectHelper.convertMapWithList(rs);
			for (Map map : rsList) {
				String capacity = (String) map.get("CAPACITY");// 物理容量
				String allocation = (String) map.get("ALLOCATION");
				long capacityNum = Long.parseLong(capacity);
				long allocationNum = Long.parseLong(allocation);
				// Free space is capacity minus allocation, divided by 1024 three times and
				// truncated: 107374182400 and 53687091200 give 50. A null or non-integer column
				// throws, and the whole call returns null.
				long surplussize = (capacityNum - allocationNum) / 1024 / 1024
						/ 1024;
				map.put("surplussize", surplussize);
			}
			Map resultMap = new HashMap();
			resultMap.put("result", rsList);
			// Returning from inside the try still runs the finally block, so the connection is
			// closed after both success and failure.
			return resultMap;
		} catch (Exception e) {
            logger.error("查询磁盘容量监控数据(实时)出错：" + e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return null;
	}
}
