/*
 * Static checks and host-selection helpers for placing virtual machines on compute hosts and
 * storage. Each method fetches its services (grid model data, attribute cache, monitoring,
 * schedule rules, events) through Activator.getReferenceService on every call. Most methods report
 * failure by throwing SystemException with a user-facing message rather than by returning a flag.
 * The main path is findHostListByComputeAndStorageRes, which narrows a cluster's hosts in this
 * order: CPU, allocated memory, live memory load, storage online state, bridges, schedule rules,
 * sessions and maintenance mode. Shared state is limited to the static id-to-name key table and
 * the class load time, which serves as a grace period for local-storage online checks.
 */
package com.cloud.resource.util;

import com.cloud.resource.active.Activator;
import com.cloud.xml.domain.VMDomain;
import com.communicate.nio.server.MessageManager;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.IMonitorData;
import com.grid.gridinfo.IScheduleRuleData;
import com.grid.gridinfo.ISysCode;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 校验计算/存储节点资源
 * 
 */
public class DataUtil {
	/**
	 * Used only by syncLvDmClean, which logs a failed event post here instead of throwing it.
	 */
	private static final Logger logger = LoggerFactory.getLogger(DataUtil.class);

	/**
	 * Maps each attribute key that holds a resource id to the key under which addNametoResInfo
	 * stores that resource's name. It is filled once in the static block and read by both
	 * addNametoResInfo overloads. Because it is public and mutable, entries added elsewhere change
	 * which keys get names.
	 */
	public static Map<String, String> idNameList = new HashMap<String, String>();

	/**
	 * Captured when the class is initialised. Both findHostListByStorage overloads compare the
	 * current time against it to skip the local-storage online check during the first 120000 ms.
	 */
	public static long initTime = System.currentTimeMillis();
	
	static {
		idNameList.put("vm.clusterid", "vm.clustername");
		idNameList.put("vm.storageid", "vm.storagename");
		idNameList.put("vm.hostid", "vm.hostname");
		idNameList.put("vm.appid", "vm.appname");
		idNameList.put("cluster.storage.defaultid", "cluster.storage.defaultname");
		idNameList.put("vdisk.storageid", "vdisk.storagename");
		idNameList.put("vdisk.vmid", "vdisk.vmname");
		idNameList.put("vnic.vmid", "vnic.vmname");
		idNameList.put("vnic.portgroupid", "vnic.portgroupname");
		idNameList.put("host.clusterid", "host.clustername");
		idNameList.put("portgroup.vswitchid", "portgroup.vswitchname");
		idNameList.put("portgroup.bridgeid", "portgroup.bridgename");
		idNameList.put("alarm.objid", "alarm.objname");
		idNameList.put("backup.storage", "backup.storagename");
		idNameList.put("sourcevm.id", "sourcevm.name");
		idNameList.put("targetvm.id", "targetvm.name");
		idNameList.put("rule.objid1", "rule.objname1");
		idNameList.put("rule.objid2", "rule.objname2");
		idNameList.put("monitor.portgroupid", "monitor.portgroupname");
		idNameList.put("vm.source.vm", "vm.source.vmname");
	}

	/**
	 * Copies resInfo and, for every key listed in idNameList whose value is not blank, adds the
	 * paired name key with the name looked up for that id. Example: {"vm.hostid":"h1"} yields a
	 * new map that also holds "vm.hostname" set to the name returned for h1. Null or empty input
	 * returns null. Input with no such ids is returned as the same instance, not as a copy. An id
	 * that the lookup does not return gets a null name.
	 */
	public static Map addNametoResInfo(Map<String, String> resInfo) {
		if(resInfo == null || resInfo.isEmpty()){
			return null;
		}		
		List<String> ids = new ArrayList<>();
		for (String key : resInfo.keySet()) {
			// Blank values are skipped both here and in the loop that adds names, so no lookup is
			// made for them and no name key is written for them.
			if (idNameList.containsKey(key) && !"".equals(resInfo.get(key).trim())) {
				ids.add(resInfo.get(key));
			}
		}
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		if (ids.size() == 0) {
			return resInfo;
		} else {
			// All ids go to a single searchResNamesBIds call, and its result is read by id below.
			Map<String, String> idnames = grid.searchResNamesBIds(ids);
			Map<String, String> resMap = new HashMap<String, String>();
			// Copying first keeps the caller's map unchanged and carries over every original
			// entry, including id keys whose value was blank.
			resMap.putAll(resInfo);
			for (String key : resInfo.keySet()) {
				if (idNameList.containsKey(key) && !"".equals(resInfo.get(key).trim())) {
					resMap.put(idNameList.get(key), idnames.get(resInfo.get(key)));
				}
			}
			return resMap;

		}
	}

	/**
	 * List form of the map overload. Ids from every map are gathered into one searchResNamesBIds
	 * call, and then each map is copied and given its name keys. The result is a new list of new
	 * maps in input order. Null or empty input returns null, and a list with no listed non-blank
	 * id is returned as it is.
	 */
	public static List<Map<String, String>> addNametoResInfo(List<Map<String, String>> resList) {
		if(resList == null || resList.isEmpty()){
			return null;
		}		
		List<String> ids = new ArrayList<>();
		for (Map<String, String> resInfo : resList) {
			for (String key : resInfo.keySet()) {
				if (idNameList.containsKey(key) && !"".equals(resInfo.get(key).trim())) {
					ids.add(resInfo.get(key));
				}
			}
		}
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		if (ids.size() == 0) {
			return resList;
		} else {
			// One lookup serves all maps, so an id that appears in several maps resolves to the
			// same name in each copy.
			Map<String, String> idnames = grid.searchResNamesBIds(ids);
			List<Map<String, String>> rss = new ArrayList<Map<String, String>>();
			for (Map<String, String> resInfo : resList) {
				Map<String, String> resMap = new HashMap<String, String>();
				resMap.putAll(resInfo);
				for (String key : resInfo.keySet()) {
					if (idNameList.containsKey(key) && !"".equals(resInfo.get(key).trim())) {
						resMap.put(idNameList.get(key), idnames.get(resInfo.get(key)));
					}
				}
				rss.add(resMap);
			}
			return rss;
		}
	}

	/**
	 * Throws when storage.size minus storage.usedsize is below storageSizeNeed; free space equal
	 * to the need passes. Example: size 1000 and used 900 leave 100, so a need of 200 gives -100
	 * and throws, while a need of 100 passes. All three values are handled as Integer, and
	 * storageId must actually be a String despite its Object type.
	 */
	public static void checkStorageSizeEnough(Object storageId, Integer storageSizeNeed) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> storageMap = grid.getResInfo((String) storageId);
		String storageSize = storageMap.get("storage.size");
		String storageUsedSize = storageMap.get("storage.usedsize");
		Integer freesize = Integer.valueOf(storageSize) - Integer.valueOf(storageUsedSize);
		if (freesize - storageSizeNeed < 0) {
			throw new SystemException("存储'" + storageMap.get("storage.name") + "',剩余存储空间不足");
		}

	}
	
	/**
	 * Looks up the VM's vm.hostid and throws only when the VM has a host and MessageManager
	 * reports no session for it. A VM without a host passes.
	 */
	public static void checkVmHostSessionAvailable(String vmId) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Object vmHostId = grid.getAttibuteValue(vmId, "vm.hostid");
		if (vmHostId != null && !MessageManager.checkSession((String) vmHostId)) {
			throw new SystemException("宿主机'" + vmHostId + "',连接已断开");
		}
	}

	/**
	 * A null host id passes silently; any other id must have a live session.
	 */
	public static void checkHostSessionAvailable(String hostId) {
		if (hostId != null && !MessageManager.checkSession(hostId)) {
			throw new SystemException("主机'" + hostId + "',连接已断开");
		}
	}
	
	/**
	 * Checks hosts in list order and throws at the first one without a session. Null entries are
	 * skipped and an empty list passes.
	 */
	public static void checkHostSessionAvailable(List<String> hostList) {
		for(String hostId:hostList){
			if (hostId != null && !MessageManager.checkSession(hostId)) {
				throw new SystemException("主机'" + hostId + "',连接已断开");
			}
		}
	}

	/**
	 * Passes silently when either id is null. Otherwise the host needs a host_storage_mount
	 * relation to the storage. The cached host.storage.online attribute under key hostId_storageId
	 * must also exist with a value other than "false"; a missing entry counts as offline. Unlike
	 * findHostListByStorage, this method applies no startup grace period.
	 */
	public static void checkHostStorageAvailable(String hostId, String storageId) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		if (hostId == null || storageId == null) {
			return;
		}
		// Read before the relation check so that both error messages can show the storage name.
		Map<String, String> storageInfo = grid.getResInfo(storageId);
		boolean rel = grid.isExistRelation(hostId, storageId, "host_storage_mount");
		if (rel) {
			ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());
			Map attrMap = gridCache.getAttribute(hostId + "_" + storageId, "host.storage.online");
			if (attrMap == null || attrMap.get("ATTRVALUE") == null || "false".equals(attrMap.get("ATTRVALUE"))) {
				throw new SystemException("主机" + hostId + ",上存储'" + storageInfo.get("storage.name") + "',已掉线");
			}
		} else {
			throw new SystemException("主机" + hostId + ",与存储'" + storageInfo.get("storage.name") + "',未关联");
		}
	}

	/**
	 * Throws unless the host can take a VM with vmCpuNum vCPUs and vmMemSize of memory. Capacity
	 * is host CPUs times the cluster CPU rate, and (host memory minus reserved memory) times the
	 * cluster memory rate, less what VMs in state "1" or "2" already use. Example: 8 CPUs at rate
	 * 2.0 allow 16; 65536 MB with 4096 reserved at rate 1.0 allow 61440. VMs using 10 vCPUs and
	 * 40960 MB leave 6 and 20480, so a 4-vCPU, 16384 MB VM passes.
	 */
	public static void checkHostResEnough(long vmCpuNum, long vmMemSize, List<String> brIds, String hostId) {
		if (hostId == null || "".equals(hostId.trim())) {
			throw new SystemException("校验计算资源满足性：主机不存在");
		}
		IGridData gd = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> hostInfo = gd.getResInfo(hostId);
		// The host must be in state "1", must not have host.ismending set to "true", and must
		// belong to a cluster, because the rates and the reserve come from the cluster's config.
		if (!"1".equals(hostInfo.get("host.state"))) {
			throw new SystemException("主机" + hostId + "未运行");
		}
		if ("true".equals(hostInfo.get("host.ismending"))) {
			throw new SystemException("主机" + hostId + "处于运维模式");
		}
		String clusterId = hostInfo.get("host.clusterid");
		if (clusterId == null || "".equals(clusterId.trim())) {
			throw new SystemException("主机" + hostId + "未加入集群，请先将其加入集群再启动");
		}
		Map<String, String> clusterMap = gd.getResInfo(clusterId);
		String reservedMem = clusterMap.get("cluster.config.preleavemem");
		long preleavemem = Long.valueOf(reservedMem);
		String vcpuDistribution = clusterMap.get("cluster.config.cpudistrate");
		Float cpuDistRate = Float.valueOf(vcpuDistribution);
		String memDistribution = clusterMap.get("cluster.config.memdistrate");
		Float memDistRate = Float.valueOf(memDistribution);

		long hostMemSize = Long.valueOf(hostInfo.get("host.mem.size"));
		long hostCpuNum = Long.valueOf(hostInfo.get("host.cpu.num"));
		// Casting to long truncates, so a rate of 1.5 on 3 CPUs allows 4 rather than 4.5.
		long hostMaxRunCpuNum = (long) (cpuDistRate * hostCpuNum);
		long hostMaxRunMemSize = (long) ((hostMemSize - preleavemem) * memDistRate);

		// Every VM assigned to the host is returned here, not only running ones; the state test
		// below decides which ones count.
		List<Map<String, String>> rungingVms = gd.searchRes("vm.hostid", hostId);
		long allRunVcpuNum = 0;
		long allRunVmemSize = 0;
		for (Map<String, String> mapi : rungingVms) {
			// Only VMs in state "1" or "2" consume capacity; VMs in any other state are ignored.
			if (!"1".equals(mapi.get("vm.state")) && !"2".equals(mapi.get("vm.state"))) {
				continue;
			}
			allRunVcpuNum += Long.valueOf(mapi.get("vm.vcpu.num"));
			allRunVmemSize += Long.valueOf(mapi.get("vm.memory.actual"));
		}
		long leftCpuNum = hostMaxRunCpuNum - allRunVcpuNum;
		if (leftCpuNum < vmCpuNum) {
			throw new SystemException("主机" + hostId + "剩余可运行CPU数:" + leftCpuNum + ",资源不足");
		}
		long leftMemSize = hostMaxRunMemSize - allRunVmemSize;
		if (leftMemSize < vmMemSize) {
			// A negative remainder means the host is already overcommitted, and the message then
			// reports the overrun as a positive amount.
			if (leftMemSize < 0) {
				throw new SystemException("主机" + hostId + "剩余可运行内存容量已超出:" + Math.abs(leftMemSize) + "MB,容量不足");
			} else {
				throw new SystemException("主机" + hostId + "剩余可运行内存容量:" + leftMemSize + "MB,容量不足");
			}
		}
		// The bridge check is skipped when no bridges are given or when br-vm is the only one.
		// Otherwise every bridge except br-vm must match a netcard whose id is hostId_bridge on
		// this host. Example: bridge br1 on host h1 needs netcard id h1_br1.
		if (brIds != null && !brIds.isEmpty()) {
			if (brIds.size() != 1 || !brIds.contains("br-vm")) {
				List<String> netcardIds = new ArrayList<>();
				List<Map> netCardAttrMapList = gd.searchAttribute("netcard.hostid", hostId);
				for (Map netCardAttrMap : netCardAttrMapList) {
					netcardIds.add((String) netCardAttrMap.get("ID"));
				}
				for (String brId : brIds) {
					if ("br-vm".equals(brId)) {
						continue;
					}
					if (!netcardIds.contains(hostId + "_" + brId)) {
						throw new SystemException("虚拟机使用了额外的子网-网桥，但物理主机" + hostId + "上没有部署对应网络-网桥:" + brId + "，请选择具备所需网桥的主机!");
					}
				}

			}
		}
		// The live-load check runs only when monitoring has current data for the host. MEMORY_USED
		// is divided by 1024, and it is subtracted together with the reserve from host.mem.size.
		// Example: 65536 total, MEMORY_USED 41943040 gives 40960, and a reserve of 4096 leaves
		// 20480. That remainder must be at least vmMemSize.
		IMonitorData monitor = (IMonitorData) Activator.getReferenceService(IMonitorData.class.getName());
		Map<String, String> map = monitor.searchComputeCurrentData(hostId, "host");
		if (map != null && !map.isEmpty()) {
			String memLoadUsedSizeObj = map.get("MEMORY_USED");
			long memLoadUsedSize = (long) (Double.parseDouble(memLoadUsedSizeObj) / 1024);
			long leftLoadMemSize = hostMemSize - memLoadUsedSize - preleavemem;
			if (leftLoadMemSize < vmMemSize) {
				throw new SystemException("主机" + hostId + "实际剩余内存负载容量:" + leftLoadMemSize + "MB,容量不足");
			}
		}

	}

	/**
	 * Throws unless vm.optlock is exactly "0", so a missing lock attribute also counts as locked.
	 * The message shows the reason text stored for that lock value in the vm_optlock system code
	 * map, or null when the map has no entry for it.
	 */
	public static void checkVmLocked(Map<String, String> vmInfo) {
		ISysCode syscode = (ISysCode) Activator.getReferenceService(ISysCode.class.getName());
		Map<String, String> codeInfo = syscode.getSysCodeMap("vm_optlock");
		if (!"0".equals(vmInfo.get("vm.optlock"))) {
			String lockInfo = codeInfo.get(vmInfo.get("vm.optlock"));
			throw new SystemException("虚拟机" + vmInfo.get("vm.name") + "已被锁定，锁定原因为:'" + lockInfo + "'");		
		}
	}
	
	/**
	 * Marks log entry sysLogId as failed (OPERATE_RESULT "1") with the exception message, or with
	 * the stack trace when the message is null. It then always throws a SystemException carrying
	 * the original message, so code after a call to it never runs.
	 */
	public static void handleExceptionAndSysLog(Exception exception, String sysLogId){
		String errorInfo = exception.getMessage()!=null?exception.getMessage():SystemUtil.getStackTrace(exception);
		Map<String, Object> logparams = new HashMap<>();
		logparams.put("ID", sysLogId);
		logparams.put("OPERATE_RESULT", "1");
		logparams.put("FAILURE_CAUSE", errorInfo);
		SystemLogUtil.updateLog(logparams);
		throw new SystemException(exception.getMessage());
	}
	
	/**
	 * Counterpart of handleExceptionAndSysLog: marks the log entry as succeeded with
	 * OPERATE_RESULT "0" and leaves FAILURE_CAUSE unset.
	 */
	public static void handleSysLogSuccess(String sysLogId){		
		Map<String, Object> logparams = new HashMap<>();
		logparams.put("ID", sysLogId);
		logparams.put("OPERATE_RESULT", "0");
		SystemLogUtil.updateLog(logparams);	
	}

	
	/**
	 * Returns the hosts in clusterId that can run the VM in vmInfo with its disks on storageId, or
	 * throws a SystemException naming the first filter that left no host. Each filter keeps the
	 * order of the list it walks, so the result stays ranked as cluster.balance.firstordertype
	 * chooses. When vm.state is "-1", the CPU and allocated-memory filters accept every host and
	 * the load filter uses a looser test.
	 */
	public static List<String> findHostListByComputeAndStorageRes(Map<String, String> vmInfo, String clusterId,
			String storageId) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> clusterInfo = grid.getResInfo(clusterId);
		long vmCpuNum = Long.valueOf(vmInfo.get("vm.vcpu.num"));
		long vmMemSize = Long.valueOf(vmInfo.get("vm.memory.actual"));
		long vmMaxMemSize = Long.valueOf(vmInfo.get("vm.memory.maxmem"));
		Map<String, String> storageInfo = grid.getResInfo(storageId);
		String storageType = storageInfo.get("storage.type");
		// The VM's vnic bridges, minus empty ids, br-vm and duplicates, become the extra bridges a
		// host must carry.
		List<Map<String, String>> vmVnicList = grid.searchRes("vnic.vmid", vmInfo.get("vm.id"));
		List<String> otherBrIds = new ArrayList<>();
		for (Map<String, String> vnicMap : vmVnicList) {
			String brId = vnicMap.get("vnic.bridgeid");
			if (brId == null || "".equals(brId) || "br-vm".equals(brId) || otherBrIds.contains(brId)) {
				continue;
			}
			otherBrIds.add(brId);
		}
		// Local storage ties the VM to a single host. Once storage.local.hostid is set, only that
		// host is checked (resources, bridges, session) and returned, bypassing the cluster-wide
		// ranking below. At this point the host only needs a non-empty host.clusterid.
		if ("LOCALBLOCK".equals(storageType) || "LOCALFILE".equals(storageType)) {
			String localHostId = storageInfo.get("storage.local.hostid");
			Object hostClusterId = grid.getAttibuteValue(localHostId, "host.clusterid");
			if (hostClusterId == null || "".equals(hostClusterId)) {
				throw new SystemException(
						"虚拟机在本地存储，但本地存储所属物理主机不在计算集群" + clusterInfo.get("cluster.name") + "中，请先加入计算集群后重试操作!");
			}

			if (localHostId != null) {
				DataUtil.checkHostResEnough(vmCpuNum, vmMemSize, otherBrIds, localHostId);
				if (!MessageManager.checkSession(localHostId)) {
					throw new SystemException("本地存储的主机'" + localHostId + "',连接已断开");
				}
				List<String> hostIds = new ArrayList<>();
				hostIds.add(localHostId);
				return hostIds;
			}
		}
		// From here on, all hosts of the cluster are ranked and filtered.
		String reservedMem = clusterInfo.get("cluster.config.preleavemem");
		long preleavemem = Long.valueOf(reservedMem);
		String vcpuDistribution = clusterInfo.get("cluster.config.cpudistrate");
		Float cpuDistRate = Float.valueOf(vcpuDistribution);
		String memDistribution = clusterInfo.get("cluster.config.memdistrate");
		Float memDistRate = Float.valueOf(memDistribution);
		String firstOrderType = clusterInfo.get("cluster.balance.firstordertype");

		// For each host of the cluster, this query computes host.cpu.num times the CPU rate minus
		// the summed vCPUs of its VMs in state "1" or "2". The right join keeps hosts with no such
		// VMs, and ifnull counts their usage as 0. Hosts with the most CPU left come first. The
		// rate is written into the text, and only the cluster id is bound as a parameter.
		String hostCpuLeftOrderSql = "select host.id hostid, ((host.cpunum+0)*" + cpuDistRate
				+ ")-ifnull(vm.cpunum,0) leftcpunum from "
				+ "(select vmh.attrvalue hostid,sum(vmcpu.attrvalue+0) cpunum from modelattribute vmh, modelattribute vmcpu, modelattribute vmstat "
				+ "where vmh.id=vmstat.id and vmcpu.id =vmstat.id and vmh.attrname='vm.hostid' and vmcpu.attrname='vm.vcpu.num' "
				+ "and vmstat.attrname='vm.state' and (vmstat.attrvalue='1' or vmstat.attrvalue='2') group by hostid) vm right join "
				+ "(select hostcpu.id,hostcpu.attrvalue cpunum from modelattribute hostcls,modelattribute hostcpu  where hostcpu.id=hostcls.id "
				+ "and hostcpu.attrname='host.cpu.num' and hostcls.attrname='host.clusterid' and hostcls.attrvalue=?) host "
				+ "on vm.hostid=host.id order by leftcpunum desc";
		// Same shape for memory: (host.mem.size minus the reserve) times the memory rate, minus
		// the summed vm.memory.actual of VMs in state "1" or "2". The largest remainder comes
		// first.
		String hostMemLeftOrderSql = "select host.id hostid, ((host.memsize-" + preleavemem + ")*" + memDistRate
				+ ")-ifnull(vm.memsize,0) leftmemsize from "
				+ "(select vmh.attrvalue hostid,sum(vmmem.attrvalue+0) memsize from modelattribute vmh, modelattribute vmmem, modelattribute vmstat "
				+ "where vmh.id=vmstat.id and vmmem.id =vmstat.id and vmh.attrname='vm.hostid' and vmmem.attrname='vm.memory.actual' "
				+ "and vmstat.attrname='vm.state' and (vmstat.attrvalue='1' or vmstat.attrvalue='2') group by hostid) vm right join "
				+ "(select hostmem.id,hostmem.attrvalue memsize from modelattribute hostcls,modelattribute hostmem  where hostmem.id=hostcls.id "
				+ "and hostmem.attrname='host.mem.size' and hostcls.attrname='host.clusterid' and hostcls.attrvalue=?) host "
				+ "on vm.hostid=host.id order by leftmemsize desc";
		// Live free memory from the monitoring table, computed as floor((memory_size -
		// memory_used) / 1024) minus the reserve. Only samples newer than two minutes count. With
		// stale or missing monitoring data this query returns nothing, and later steps then skip
		// the load filter.
		String hostMemLoadLeftsizeSql = "select m.machineid hostid, (floor((m.memory_size-m.memory_used)/1024)-"
				+ preleavemem + ") leftmemsize,memory_used_rate from mem_db.m_machinedata_current m,"
				+ "modelattribute a where m.machineid=a.id and "
				+ "m.machinetype='host' and m.ctime>date_sub(now(),interval 2 minute) and a.attrname='host.clusterid' and a.attrvalue=? order by leftmemsize desc";

		List<String> cpuLeftOkHostIds = new ArrayList<>();
		String vmState = vmInfo.get("vm.state");
		List<Map> hostLeftCpuList = grid.searchData(new Object[] { clusterId }, hostCpuLeftOrderSql);

		// 遍历计算主机上剩余cpu
		for (Map map : hostLeftCpuList) {
			String leftcpu = (String) map.get("LEFTCPUNUM");
			float leftCpu = Float.valueOf(leftcpu);
			// leftCpu is truncated to int before the comparison, so 3.9 left is treated as 3 and a
			// 4-vCPU VM is rejected.
			if (!"-1".equals(vmState) && (int) leftCpu < vmCpuNum) {
				continue;
			}
			cpuLeftOkHostIds.add((String) map.get("HOSTID"));
		}
		if (cpuLeftOkHostIds.size() < 1) {
			throw new SystemException("集群中未找到'剩余可运行CPU数'足够的主机");
		}

		// 遍历计算主机上剩余内存
		List<String> memLeftSizeOkHostIds = new ArrayList<>();
		List<Map> runVmLeftMemList = grid.searchData(new Object[] { clusterId }, hostMemLeftOrderSql);
		for (Map map : runVmLeftMemList) {
			// A host passes when its remaining allocatable memory is at least vm.memory.actual.
			if (!"-1".equals(vmState) && !(Float.valueOf((String) map.get("LEFTMEMSIZE")) >= vmMemSize)) {
				continue;
			}
			memLeftSizeOkHostIds.add((String) map.get("HOSTID"));
		}

		if (memLeftSizeOkHostIds.size() < 1) {
			throw new SystemException("集群中未找到'剩余可运行内存'足够的主机");
		}

		// 遍历计算主机上实际剩余内存负载容量是否够这台虚拟机在线
		List<String> memLoadAndSizeOkHostIds = new ArrayList<>();
		List<Map> hostMemLoadLeftList = grid.searchData(new Object[] { clusterId }, hostMemLoadLeftsizeSql);
		// Live load is compared with vm.memory.maxmem, not with the actual size. With vm.state
		// "-1", the reserve is added back and any host with more than maxmem qualifies, even one
		// that failed the allocated-memory filter. Otherwise the host needs at least maxmem and
		// must also be in memLeftSizeOkHostIds. Example: LEFTMEMSIZE 8000, reserve 4096 and maxmem
		// 10000 pass only the "-1" branch.
		for (Map map : hostMemLoadLeftList) {
			String hostId = (String) map.get("HOSTID");
			if ("-1".equals(vmState) && Float.valueOf((String) map.get("LEFTMEMSIZE")) + preleavemem > vmMaxMemSize) {
				memLoadAndSizeOkHostIds.add(hostId);
			} else if (Float.valueOf((String) map.get("LEFTMEMSIZE")) >= vmMaxMemSize
					&& memLeftSizeOkHostIds.contains(hostId)) {
				memLoadAndSizeOkHostIds.add(hostId);
			}

		}

		// Having no load data at all is not an error; only the case where data exists and no host
		// qualified is rejected.
		if (!hostMemLoadLeftList.isEmpty() && memLoadAndSizeOkHostIds.isEmpty()) {
			throw new SystemException("集群中未找到'实际剩余内存负载容量'(预留" + preleavemem + "MB)，与'剩余可运行内存'，同时满足的主机");
		}

		List<String> cpuAndMemAvailableHostIds = new ArrayList<>();
		// Each branch intersects the CPU list with the memory lists, and the list the loop walks
		// decides the ranking. cpunum orders by remaining CPU. memload orders by live free memory,
		// or by allocated memory when there are no load rows. Any other value orders by allocated
		// memory. Without load rows, the load list is ignored.
		if ("cpunum".equals(firstOrderType)) {
			for (String hostId : cpuLeftOkHostIds) {
				if (hostMemLoadLeftList.isEmpty()) {
					if (memLeftSizeOkHostIds.contains(hostId)) {
						cpuAndMemAvailableHostIds.add(hostId);
					}
					continue;
				}
				if (memLoadAndSizeOkHostIds.contains(hostId)) {
					cpuAndMemAvailableHostIds.add(hostId);
				}
			}
		} else if ("memload".equals(firstOrderType)) {
			if (hostMemLoadLeftList.isEmpty()) {
				for (String hostId : memLeftSizeOkHostIds) {
					if (cpuLeftOkHostIds.contains(hostId)) {
						cpuAndMemAvailableHostIds.add(hostId);
					}
				}
			} else {
				for (String hostId : memLoadAndSizeOkHostIds) {
					if (cpuLeftOkHostIds.contains(hostId)) {
						cpuAndMemAvailableHostIds.add(hostId);
					}
				}
			}
		} else {
			for (String hostId : memLeftSizeOkHostIds) {
				if (cpuLeftOkHostIds.contains(hostId)) {
					if (hostMemLoadLeftList.isEmpty()) {
						cpuAndMemAvailableHostIds.add(hostId);
						continue;
					}
					if (memLoadAndSizeOkHostIds.contains(hostId)) {
						cpuAndMemAvailableHostIds.add(hostId);
					}
				}
			}
		}
		// An empty intersection is possible even when every single filter found hosts, because
		// each filter may have kept different hosts.
		if (cpuAndMemAvailableHostIds.size() < 1) {
			throw new SystemException("集群中未找到'剩余可运行CPU数'、'剩余可运行内存'、'实际剩余内存负载容量'均足够的主机");
		}

		// 筛选存储在线的主机
		List<String> resultHostIds = new ArrayList<>();
		// Online state comes from one cache query covering all keys that end in _storageId. Only
		// hosts whose hostId_storageId value is exactly "true" stay, and no startup grace period
		// applies here.
		ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());
		Map<String, String> hostStorageStateMap = gridCache.searchAttributeByIdLike("%_" + storageId,
				"host.storage.online");
		for (String hostId : cpuAndMemAvailableHostIds) {
			String storageOnline = hostStorageStateMap.get(hostId + "_" + storageId);
			if ("true".equals(storageOnline)) {
				resultHostIds.add(hostId);
			}
		}
		if (resultHostIds.size() < 1) {
			// Chooses the message. If none of the storage's mounted hosts passed the compute
			// filters, the problem is resources; otherwise such hosts exist but the storage is
			// offline on them. retainAll changes only this relation list, and its original size is
			// saved first for the message.
			List<String> relationHostIds = grid.getRelationidById2(storageId, "host_storage_mount");
			int relationHostNum = relationHostIds.size();
			relationHostIds.retainAll(cpuAndMemAvailableHostIds);
			if (relationHostIds.size() < 1) {
				throw new SystemException(
						"虚拟机所在存储关联的物理主机共" + relationHostNum + "台,在这些主机中未找到CPU和内存都足够的主机!");
			} else {
				throw new SystemException("集群中找到计算资源满足的主机" + cpuAndMemAvailableHostIds.size()
						+ "台,当前这些主机均未连接到存储'" + storageInfo.get("storage.name") + "'，请确保存储与关联主机都在线后重试！");
			}

		}

		// Builds one placeholder per bridge: [br1, br2] gives "?,?" once the trailing comma is
		// cut. It then binds clusterId, the names and their count. A netcard's host id is its
		// element id with "_" and the name stripped from the end, so h1_br1 named br1 gives h1.
		// HAVING brnum equal to the count keeps only hosts that have every bridge.
		if (!otherBrIds.isEmpty()) {
			String brSql = "";
			for (int i = 0; i < otherBrIds.size(); i++) {
				brSql += "?,";
			}
			brSql = brSql.substring(0, brSql.length() - 1);
			String getBrHostSql = "select host.id hostid,count(br.id) brnum from modelelement br,modelattribute host where "
					+ "host.id=SUBSTRING(br.ID,1,LENGTH(br.ID)-LENGTH(br.NAME)-1) and host.ATTRNAME='host.clusterid' "
					+ "and host.ATTRVALUE=? and br.name in(" + brSql
					+ ") and br.SUBTYPE='netcard' GROUP BY hostid HAVING brnum=?";
			List<Object> brArgs = new ArrayList<>();
			brArgs.add(clusterId);
			brArgs.addAll(otherBrIds);
			brArgs.add(otherBrIds.size());
			List<Map> brHostList = grid.searchData(brArgs.toArray(), getBrHostSql);
			List<String> brHostIds = new ArrayList<>();
			for (Map host : brHostList) {
				brHostIds.add((String) host.get("HOSTID"));
			}
			// retainAll keeps the ranking order of resultHostIds.
			int lastSize = resultHostIds.size();
			resultHostIds.retainAll(brHostIds);
			if (resultHostIds.size() < 1) {
				throw new SystemException("集群中找到计算资源和存储在线关系同时满足的主机" + lastSize + "台,但均未部署网络-网桥'" + otherBrIds
						+ ";部署了所需网桥的主机共" + brHostIds.size() + "台" + (brHostIds.size() > 0 ? "，均不能同时满足计算资源和存储在线需求!" : ""));
			}
		}
		// 根据规则筛选主机
		clusterInfo = grid.getResInfo(clusterId);
		String scheduleType = clusterInfo.get("cluster.schedule.type");
		// Only vmschedule and hostschedule narrow the list. findHostsByScheduleRule may remove
		// entries from resultHostIds itself, and it throws when a rule leaves no host.
		if ("vmschedule".equals(scheduleType) || "hostschedule".equals(scheduleType)) {
			// 根据虚拟机关联规则筛选 符合条件的运行虚拟机主机
			resultHostIds = DataUtil.findHostsByScheduleRule(resultHostIds, vmInfo.get("vm.id"), scheduleType);

		}
		// The session and maintenance filters run last, so their messages can report how many
		// hosts passed every other filter.
		List<String> sessionHostIds = new ArrayList<String>();
		for (String hostId : resultHostIds) {
			if (MessageManager.checkSession(hostId)) {
				sessionHostIds.add(hostId);
			}
		}
		if (sessionHostIds.size() < 1) {
			throw new SystemException("找到集群中满足条件的主机共" + resultHostIds.size() + "台,但会话均不正常,请稍后重试");
		}
		resultHostIds = sessionHostIds;
		List<String> noMendingHostIds = new ArrayList<String>();
		// Hosts with host.ismending set to "true" are dropped; when no host has that flag, the
		// list is kept as it is.
		List<Map> mendingHostList = grid.searchAttribute("host.ismending", "true");
		if (!mendingHostList.isEmpty()) {
			List<String> mendingHostIds = new ArrayList<String>();
			for (Map map : mendingHostList) {
				mendingHostIds.add((String) map.get("ID"));
			}
			for (String hostId : resultHostIds) {
				if (!mendingHostIds.contains(hostId)) {
					noMendingHostIds.add(hostId);
				}
			}
			if (noMendingHostIds.size() < 1) {
				throw new SystemException(
						"集群中找到所有资源满足且在线的主机共" + sessionHostIds.size() + "台,但均处于运维中,请等待运维完成，并解除运维模式后重试");
			}
			resultHostIds = noMendingHostIds;
		}
		
		return resultHostIds;
	}

	// 根据存储在线主机
	public static List<String> findHostListByStorage(String storageId) {
		// Returns the hosts that can reach storageId right now, throwing at the first empty stage.
		// Local storage yields only its own host, after the maintenance and session checks and,
		// once the grace period is over, the online check. Shared storage takes its mounted hosts
		// that are in state "1" and not in maintenance. It keeps those where the cache marks the
		// storage "true", and then those with a live session.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());
		List<String> resultHostIds = new ArrayList<>();
		Map<String, String> storageInfo = grid.getResInfo(storageId);
		String storageType = storageInfo.get("storage.type");
		if ("LOCALBLOCK".equals(storageType) || "LOCALFILE".equals(storageType)) {
			String localHostId = storageInfo.get("storage.local.hostid");
			Map<String, String> localHostInfo = grid.getResInfo(localHostId);
			if ("true".equals(localHostInfo.get("host.ismending"))) {
				throw new SystemException("本地存储的主机" + localHostId + "正在运维中");
			}
			if (!MessageManager.checkSession(localHostId)) {
				throw new SystemException("本地存储的主机'" + localHostId + "',连接已断开");
			}
			if (System.currentTimeMillis() - initTime > 120000L) {//启动2分钟内不校验存储在线状态
				// A missing cache entry, a missing value or "false" counts as offline; any other
				// value passes.
				Map attrMap = gridCache.getAttribute(localHostId + "_" + storageId, "host.storage.online");
				if (attrMap == null || attrMap.get("ATTRVALUE") == null
						|| "false".equals(attrMap.get("ATTRVALUE"))) {
					throw new SystemException("本地存储" + storageId + ",已从主机" + localHostId + "上掉线，请检查存储路径是否存在");
					
				}
			}
			resultHostIds.add(localHostId);
			return resultHostIds;
		}
		// Gives the attribute maps of the hosts mounted to the storage. A null or empty result
		// means the storage is mounted nowhere, which the final throw reports.
		List<Map<String, String>> linkedHostList = grid.searchResById2(storageId, "host_storage_mount");
		if (linkedHostList != null && linkedHostList.size() >= 1) {
			List<String> runHostIds = new ArrayList<>();
			for (Map<String, String> hostInfo : linkedHostList) {
				// Hosts must be in state "1" and not in maintenance before the storage-online
				// check.
				if ("1".equals(hostInfo.get("host.state")) && !"true".equals(hostInfo.get("host.ismending"))) {
					runHostIds.add(hostInfo.get("host.id"));
				}
			}
			if (runHostIds.size() < 1) {
				throw new SystemException("存储'" + storageInfo.get("storage.name") + "',关联的主机均未运行");
			}
			Map<String, String> attrMap = gridCache.searchAttributeByIdLike("%_" + storageId, "host.storage.online");
			for (String hostId : runHostIds) {
				String storageOnline = attrMap.get(hostId + "_" + storageId);
				if ("true".equals(storageOnline)) {
					resultHostIds.add(hostId);
				}
			}
			if (resultHostIds.size() < 1) {
				throw new SystemException("存储'" + storageInfo.get("storage.name") + "'与关联的主机未连接");
			}
			// The session filter runs last, so its message can report how many hosts had the
			// storage online.
			List<String> hostIds = new ArrayList<String>();
			for (String hostId : resultHostIds) {
				if (MessageManager.checkSession(hostId)) {
					hostIds.add(hostId);
				}
			}
			if (hostIds.size() < 1) {
				throw new SystemException("找到符合条件的主机共" + resultHostIds.size() + "台,但会话均不正常,请稍后重试");
			}
			return hostIds;
		}
		throw new SystemException("存储'" + storageInfo.get("storage.name") + "',未关联任何主机");
	}

	// 根据存储在线主机
	public static List<String> findHostListByStorage(List<String> hostIdList, String storageId) {
		// Narrows a caller's candidate hosts to those that can reach storageId, and throws at once
		// for null or empty candidates. For local storage, the local host must pass the
		// maintenance, session and (after the grace period) online checks. It must also be among
		// the candidates, and it is then the only result. For shared storage, candidates keep
		// their order and need an online flag of "true" and no maintenance flag; sessions are not
		// checked here.
		if (hostIdList == null || hostIdList.isEmpty()) {
			throw new SystemException("没有找到符合条件的主机");
		}
		ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());
		List<String> resultHostIds = new ArrayList<String>();
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> storageInfo = grid.getResInfo(storageId);

		String storageType = storageInfo.get("storage.type");
		if ("LOCALBLOCK".equals(storageType) || "LOCALFILE".equals(storageType)) {

			String localHostId = storageInfo.get("storage.local.hostid");
			Map<String, String> hostInfo = grid.getResInfo(localHostId);
			if ("true".equals(hostInfo.get("host.ismending"))) {
				throw new SystemException("本地存储的主机" + localHostId + "正在运维中");
			}
			if (!MessageManager.checkSession(localHostId)) {
				throw new SystemException("本地存储的主机'" + localHostId + "',连接已断开");
			}
			if (System.currentTimeMillis() - initTime > 120000) {//启动2分钟内不校验存储在线状态
				Map attrMap = gridCache.getAttribute(localHostId + "_" + storageId, "host.storage.online");
				if (attrMap == null || attrMap.get("ATTRVALUE") == null
						|| "false".equals(attrMap.get("ATTRVALUE"))) {
					throw new SystemException("本地存储" + storageId + ",已从主机" + localHostId + "上掉线，请检查存储路径是否存在");	
				}
			}
			// A candidate list without the local host cannot be satisfied, because local storage
			// is reachable only from that host.
			if (hostIdList != null && !hostIdList.contains(localHostId)) {
				throw new SystemException("当虚拟机的存储为本地存储时，目标存储和虚拟机存储需要在同一主机上。");
			}
			resultHostIds.add(localHostId);
			return resultHostIds;
		}

		List<String> storelinkedHostIds = new ArrayList<>();
		Map<String, String> attrMap = gridCache.searchAttributeByIdLike("%_" + storageId, "host.storage.online");

		for (String hostId : hostIdList) {
			String storageOnline = attrMap.get(hostId + "_" + storageId);
			if ("true".equals(storageOnline)) {
				storelinkedHostIds.add(hostId);
			}
		}
		
		// Maintenance is checked against the set of all hosts that have host.ismending set to
		// "true".
		List<Map> mendingHostList = grid.searchAttribute("host.ismending", "true");
		List<String> mendingHostIds = new ArrayList<String>();
		for (Map map : mendingHostList) {
			mendingHostIds.add((String) map.get("ID"));
		}
		for (String hostId : storelinkedHostIds) {
			if (!mendingHostIds.contains(hostId)) {
				resultHostIds.add(hostId);
			}
		}
		// The message suggests the first candidate as the host on which to mount the storage.
		if (resultHostIds.size() < 1) {
			throw new SystemException("无法连接到存储'" + storageInfo.get("storage.name") + "';建议:将存储挂载至主机'"
					+ hostIdList.get(0) + "'");
		}
		return resultHostIds;
	}

	/**
	 * Groups storages under online hosts, building a map from host id to storage ids. Storages are
	 * visited in searchResByType order. A storage joins an already chosen host if that host has it
	 * online; otherwise a host with a live session is picked. Example: S1 online on h1 and h2
	 * picks one of them, say h1; S2 online on h1 joins h1; S3 online only on h3 adds h3. A storage
	 * with no reachable host is left out.
	 */
	public static Map<String, List<String>> findHostListByStorageDistribute() {
		Map<String, List<String>> hostStorageParams = new HashMap<String, List<String>>();
		ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());

		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

		List<Map<String, String>> storageList = grid.searchResByType(null, "storage");
		for (Map<String, String> storageInfo : storageList) {
			String storageId = storageInfo.get("storage.id");

			Map<String, String> attrMap = gridCache.searchAttributeByIdLike("%_" + storageId, "host.storage.online");
			if (attrMap.isEmpty()) {
				continue;
			}
			// Entries whose value is not "true" are dropped, so the key loops and containsKey
			// below see only hosts that have the storage online.
			Iterator<Map.Entry<String, String>> it = attrMap.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> item = it.next();
				if (!"true".equals(item.getValue())) {
					it.remove();
				}
			}
			if (hostStorageParams.isEmpty()) {
				String findhostId = null;
				for (String hostId_storageId : attrMap.keySet()) {
					// Keys have the form hostId_storageId, and cutting at the last "_storageId"
					// recovers the host id: h1_s9 gives h1. Which qualifying host is found first
					// depends on the map's iteration order.
					String hostId = hostId_storageId.substring(0,
							hostId_storageId.lastIndexOf("_" + storageId));
					if (MessageManager.checkSession(hostId)) {
						findhostId = hostId;
						break;
					}
				}
				if (findhostId != null) {
					List<String> storageIds = new ArrayList<String>();
					storageIds.add(storageId);
					hostStorageParams.put(findhostId, storageIds);
				}
				continue;
			}
			// Reusing a chosen host whenever it has this storage online means a new host is added
			// only when none of the chosen ones can reach the storage.
			boolean isFind = false;
			for (String chostId : hostStorageParams.keySet()) {
				if (attrMap.containsKey(chostId + "_" + storageId)) {
					List<String> storageIds = hostStorageParams.get(chostId);
					storageIds.add(storageId);
					isFind = true;
					break;
				}
			}
			if (!isFind) {
				String findhostId = null;
				for (String hostId_storageId : attrMap.keySet()) {
					String hostId = hostId_storageId.substring(0,
							hostId_storageId.lastIndexOf("_" + storageId));
					if (MessageManager.checkSession(hostId)) {
						findhostId = hostId;
						break;
					}
				}
				if (findhostId != null) {
					List<String> storageIds = new ArrayList<String>();
					storageIds.add(storageId);
					hostStorageParams.put(findhostId, storageIds);
				}
			}
		}
		return hostStorageParams;
	}

	/**
	 * Checks the resource mirrors_storage from the control node in three steps, each throwing its
	 * own SystemException. Its storage.location must appear among the NFS mounts. The mount source
	 * must answer showmount -e. Listing the path must not time out.
	 */
	public static void checkMirrorStorage() {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> mirrorStorage = grid.getResInfo("mirrors_storage");
		String mirrorStoragePath = mirrorStorage.get("storage.location");
		String nfsSeverIp = null;
		// The path goes through shellQuote so that characters in it are not parsed by the shell
		// running the pipeline. awk keeps the first field of each matching mount line.
		String CMD_GETNFSSERVER_IP = "mount -l -t nfs,nfs4 | grep " + shellQuote(mirrorStoragePath) + " | awk '{print $1}'";
		Map<String, Object> result = RunCommandUtil.exec(CMD_GETNFSSERVER_IP, 2000L);
		String stdout = (String)(result.get("stdout"));
		// The text before the first ":/" is taken as the server. Output with no ":/" at offset 7
		// or later counts as not mounted. With several matching lines, only the first ":/" is
		// used.
		if (stdout==null || stdout.indexOf(":/")<7) {
			throw new SystemException("控制节点镜像存储未挂载");
		}
		nfsSeverIp = stdout.substring(0, stdout.indexOf(":/"));
		String CMD_SHOWMOUNT = "showmount -e "+shellQuote(nfsSeverIp);
		Map<String, Object> result2 = RunCommandUtil.exec(CMD_SHOWMOUNT, 2000L);
		String stdout2 = (String)(result2.get("stdout"));
		// Success is recognised only by the "Export list for" header in stdout.
		if (stdout2 == null || stdout2.indexOf("Export list for")<0) {
			throw new SystemException("镜像存储NFS服务无响应,请确保NFS服务运行正常");
		}
		String cmd = "ls " + shellQuote(mirrorStoragePath);
		Map<String, Object> resultMap = RunCommandUtil.exec(cmd, 2000L);
		// Only a timeout fails this step; the ls output and any error it prints are not examined.
		if ("true".equals(resultMap.get("istimeout"))) {
			throw new SystemException("控制节点镜像存储访问超时");
		}
	}

	// 将参数用单引号包裹，避免被shell解析
	private static String shellQuote(String value) {
		// Each embedded single quote becomes '\'' (close the quote, add an escaped quote, reopen),
		// so a'b becomes 'a'\''b'. String.valueOf turns null into the text null.
		return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
	}

	/**
	 * 根据集群的调度规则筛选主机
	 * 
	 * @param hostList
	 * @param vmId
	 * @param scheduleType
	 * @return 筛选后的主机ID列表
	 */
	private static List<String> findHostsByScheduleRule(List<String> hostList, String vmId, String scheduleType) {
		// Only the RULETYPE of the first rule returned decides between link and reverselink. Link
		// keeps the candidates that run a linked VM, except the VM's current host; if no linked VM
		// is running, the list is unchanged. Reverselink removes the current host and every host
		// running a reverse-linked VM, directly from the list that was passed in. Hostschedule
		// keeps the candidates named as OBJID2 of hostrestrain rules, and leaves the list
		// unchanged when there are no such rules.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<String> linkHosts = new ArrayList<String>();
		Map<String, String> vmInfo = grid.getResInfo(vmId);
		IScheduleRuleData schedule = (IScheduleRuleData) Activator.getReferenceService(IScheduleRuleData.class.getName());
		if ("vmschedule".equals(scheduleType)) {
			Map<String, Object> ruleParams = new HashMap<String, Object>();
			ruleParams.put("rule.objid1", vmId);
			List<Map> rules = schedule.searchVmRule(ruleParams);
			// 关联调度
			if (rules.size() > 0 && "link".equals(rules.get(0).get("RULETYPE"))) {
				// The SQL rebuilds the other VM of each rule by concatenating OBJID1 and OBJID2
				// and deleting vmId from the result. Example: a rule between vmA and vmB, seen
				// from vmA, gives vmB. Only partners in state "1" count, and the query returns
				// their vm.hostid values.
				String sql = "SELECT DISTINCT m2.ATTRVALUE FROM	modelattribute m1,modelattribute m2 WHERE m1.ID IN (SELECT REPLACE (CONCAT(OBJID1, OBJID2), ?, '') AS ID FROM schedule_rule WHERE (objid1 = ? OR objid2 = ?) AND RULETYPE = 'link') AND m1.ATTRNAME = 'vm.state' AND m1.ATTRVALUE = '1' AND m2.ATTRNAME = 'vm.hostid' AND m1.ID = m2.ID;";
				List<Map> scheduleHosts = grid.searchData(new Object[] { vmId, vmId, vmId }, sql);
				for (Map hosts : scheduleHosts) {
					String linkhost = (String) hosts.get("ATTRVALUE");
					if (hostList.contains(linkhost)) {
						if (!linkhost.equals(vmInfo.get("vm.hostid"))) {
							// 存在关联虚拟机运行的主机,排除掉当前主机
							linkHosts.add(linkhost);
						}
					}
				}
				// An empty result means no linked VM runs anywhere, so no restriction applies. If
				// partners are running but none is on a candidate other than the current host,
				// placement is refused.
				if (!scheduleHosts.isEmpty()) {
					if (linkHosts.size() == 0) {
						throw new SystemException("虚拟机" + vmInfo.get("vm.name") + "含有关联规则,未找到合适的主机");
					}
					hostList = linkHosts;
				}
			}
			// 反关联调度
			if (rules.size() > 0 && "reverselink".equals(rules.get(0).get("RULETYPE"))) {
				String sql = "SELECT DISTINCT m2.ATTRVALUE FROM	modelattribute m1,modelattribute m2 WHERE m1.ID IN (SELECT REPLACE (CONCAT(OBJID1, OBJID2), ?, '') AS ID FROM schedule_rule WHERE (objid1 = ? OR objid2 = ?) AND RULETYPE = 'reverselink') AND m1.ATTRNAME = 'vm.state' AND m1.ATTRVALUE = '1' AND m2.ATTRNAME = 'vm.hostid' AND m1.ID = m2.ID;";
				if (hostList.contains(vmInfo.get("vm.hostid"))) {
					// 排除虚拟机当前主机
					hostList.remove(vmInfo.get("vm.hostid"));
				}
				List<Map> unScheduleHosts = grid.searchData(new Object[] { vmId, vmId, vmId }, sql);
				// 排除反关联虚拟机运行的主机
				for (Map hosts : unScheduleHosts) {
					String host = (String) hosts.get("ATTRVALUE");
					if (hostList.contains(host)) {
						hostList.remove(host);
					}
					// The check inside the loop throws as soon as removals empty the list. The
					// check after the loop covers the case where removing the current host alone
					// emptied it and the query returned no rows.
					if (hostList.size() == 0) {
						throw new SystemException("虚拟机" + vmInfo.get("vm.name") + "含有反关联规则,未找到合适的主机");
					}
				}
				if (hostList.size() == 0) {
					throw new SystemException("虚拟机" + vmInfo.get("vm.name") + "含有反关联规则,未找到合适的主机");
				}
			}
		} else if ("hostschedule".equals(scheduleType)) {
			Map<String, Object> ruleParams = new HashMap<String, Object>();
			ruleParams.put("rule.objid1", vmId);
			ruleParams.put("rule.type", "hostrestrain");
			List<Map> rules = schedule.searchVmRule(ruleParams);
			List<String> temp = new ArrayList<String>();
			// 虚拟机到主机约束规则
			if (rules.size() > 0) {
				// Rules whose target host is not a candidate are ignored; if no rule matches a
				// candidate, placement is refused.
				for (Map rule : rules) {
					if(hostList.contains((String) rule.get("OBJID2"))){
						temp.add((String) rule.get("OBJID2"));
					}	
				}
				if (temp.size() == 0) {
					throw new SystemException("虚拟机" + vmInfo.get("vm.name") + "含有主机约束规则,未找到合适的主机");
				}
				hostList = temp;
			}
		}
		return hostList;
	}

	/**
	 * Checks one chosen host against the rules that findHostsByScheduleRule applies to a list.
	 * Link: if any linked VM is running, hostId must run at least one of them, and the message
	 * names the first partner found. Reverselink: the query filters on hostId directly, and any
	 * row is a violation. Hostschedule: hostId must be among the OBJID2 values of the VM's
	 * hostrestrain rules, when any exist. Unlike the list version, this check does not exclude the
	 * VM's current host.
	 */
	public static void checkVmToHostScheduleRule(String hostId,String vmId, String scheduleType) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> vmInfo = grid.getResInfo(vmId);
		IScheduleRuleData schedule = (IScheduleRuleData) Activator.getReferenceService(IScheduleRuleData.class.getName());
		if ("vmschedule".equals(scheduleType)) {
			Map<String, Object> ruleParams = new HashMap<String, Object>();
			ruleParams.put("rule.objid1", vmId);
			List<Map> rules = schedule.searchVmRule(ruleParams);
			// 关联调度
			if (rules.size() > 0 && "link".equals(rules.get(0).get("RULETYPE"))) {
				String sql = "SELECT DISTINCT m2.ID,m2.ATTRVALUE FROM	modelattribute m1,modelattribute m2 WHERE m1.ID IN (SELECT REPLACE (CONCAT(OBJID1, OBJID2), ?, '') AS ID FROM schedule_rule WHERE (objid1 = ? OR objid2 = ?) AND RULETYPE = 'link') AND m1.ATTRNAME = 'vm.state' AND m1.ATTRVALUE = '1' AND m2.ATTRNAME = 'vm.hostid' AND m1.ID = m2.ID;";
				List<Map> scheduleHosts = grid.searchData(new Object[] { vmId, vmId, vmId }, sql);
				boolean isVmScheduleInfringed = false;
				for (Map scheduleHost : scheduleHosts) {
					// The flag is set for every partner row and cleared only on a match, so it
					// ends true exactly when partners exist and none of them is on hostId.
					isVmScheduleInfringed = true;
					if(hostId.equals(scheduleHost.get("ATTRVALUE"))){
						// 目标主机上有关联虚拟机运行
						isVmScheduleInfringed = false;
						break;
					}
					
				}
				if(isVmScheduleInfringed) {
					throw new SystemException("当前虚拟机与虚拟机"+scheduleHosts.get(0).get("ID")+"有关联规则,不能运行到主机"+hostId);
				}
			}
			// 反关联调度
			if (rules.size() > 0 && "reverselink".equals(rules.get(0).get("RULETYPE"))) {
				String sql = "SELECT DISTINCT m2.ID,m2.ATTRVALUE FROM	modelattribute m1,modelattribute m2 WHERE m1.ID IN (SELECT REPLACE (CONCAT(OBJID1, OBJID2), ?, '') AS ID FROM schedule_rule WHERE (objid1 = ? OR objid2 = ?) AND RULETYPE = 'reverselink') AND m1.ATTRNAME = 'vm.state' AND m1.ATTRVALUE = '1' AND m2.ATTRNAME = 'vm.hostid' and m2.ATTRVALUE=? AND m1.ID = m2.ID;";			
				List<Map> unScheduleHosts = grid.searchData(new Object[] { vmId, vmId, vmId,hostId }, sql);
				// 目标主机上存在反关联虚拟机运行
				if(unScheduleHosts.size()>0){
					throw new SystemException("目标主机上有反关联虚拟机运行,不能运行到主机" + hostId);
				}		}
		} else if ("hostschedule".equals(scheduleType)) {
			Map<String, Object> ruleParams = new HashMap<String, Object>();
			ruleParams.put("rule.objid1", vmId);
			ruleParams.put("rule.type", "hostrestrain");
			List<Map> rules = schedule.searchVmRule(ruleParams);
			List<String> hostList = new ArrayList<String>();
			// 虚拟机到主机约束规则
			if (rules.size() > 0) {
				for (Map rule : rules) {
					hostList.add((String) rule.get("OBJID2"));
				}
				if (hostList.size() == 0 || !hostList.contains(hostId)) {
					throw new SystemException("虚拟机含有主机约束规则,不能运行到主机"+hostId);
				}
			}
		}
	}
	
	/**
	 * Throws unless the storage.file.type of the source equals that of the target, compared as
	 * exact strings.
	 */
	public static void checkStorageType(String sourceStorageId, String targetStorageId){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String sourceType = (String) grid.getAttibuteValue(sourceStorageId, "storage.file.type");
		String targetType = (String) grid.getAttibuteValue(targetStorageId, "storage.file.type");
		if(!sourceType.equals(targetType)){
			throw new SystemException("源存储与目标存储文件类型必须一致");
		}
	}
	
	/**
	 * Blocks operations only on CEPH storage whose storage.status is "error"; any other type or
	 * status passes.
	 */
	public static void checkCephOptAllow(String storageId){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String,String> storage= grid.getResInfo(storageId);
		String storageType = storage.get("storage.type");
		String storageName = storage.get("storage.name");
		String storageStatus= storage.get("storage.status");
		if("CEPH".equals(storageType) && "error".equals(storageStatus)){
			throw new SystemException("CEPH存储"+storageName+",状态异常,当前操作不可用!");
		}	
	}
	/**
	 * Returns true when at least one modelattribute row has host.upgrade.state set to '0'; the
	 * rows themselves are not used.
	 */
	public static boolean isHostGugrading() {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String hostUpdateStateSql = "select * from modelattribute where ATTRNAME = 'host.upgrade.state' and ATTRVALUE='0'";
		List<Map> hostUpdateStateList = grid.searchData(null, hostUpdateStateSql);
		if (hostUpdateStateList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reports whether any cloud_system_log entry has OPERATE_RESULT 2 or 3. With except set to
	 * true, entries of the host-upgrade operation type are left out, so an upgrade in progress
	 * does not count.
	 */
	public static boolean isJobRun(boolean except) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String isJobRunSql = "select * from cloud_system_log where (OPERATE_RESULT = 2 or OPERATE_RESULT = 3)";
		if (except) {
			isJobRunSql += " and OPERATE_TYPE != '主机升级'";
		}
		List<Map> JobRunList = grid.searchData(null, isJobRunSql);
		if (JobRunList.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Regenerates the VM's domain XML with VMDomain.createVmXml and posts it as a DOMXMLSAVE
	 * event, together with the VM id and its vm.hostid. For CEPH storage, the storage id is passed
	 * to createVmXml under "uuid"; other storage types get an empty parameter map.
	 */
	public static void notifyVmDomxmlListener(String vmId){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> vm = grid.getResInfo(vmId);
		Map<String, String> storage = grid.getResInfo(vm.get("vm.storageid"));
		Map<String, Object> params = new HashMap<String, Object>();
		String storageType = storage.get("storage.type");
		if("CEPH".equals(storageType)){
			params.put("uuid", storage.get("storage.id"));
		}
		VMDomain vmDomain = new VMDomain();
		String domainxml = vmDomain.createVmXml(vmId, false ,params);
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("vmId", vmId);
		context.put("hostId", vm.get("vm.hostid"));
		context.put("domainxml", domainxml);
		// The event starts with an empty map and receives its payload through setContext before it
		// is posted.
		BaseEventObject eventObject = new BaseEventObject("DOMXMLSAVE", new HashMap<>());
		BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
		eventObject.setContext(context);
		eventUtilInstance.postEvent(eventObject);
	}

	/**
	 * Posts a TEMP_VM_CACHE event whose context holds only the VM id.
	 */
	public static void notifyVmTempCacheListener(String vmId){
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("vmId", vmId);
		BaseEventObject eventObject = new BaseEventObject("TEMP_VM_CACHE", new HashMap<>());
		BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
		eventObject.setContext(context);
		eventUtilInstance.postEvent(eventObject);
	}
	
	/**
	 * Returns true when at least one host in the cluster has a netcard element whose name equals
	 * the port group's portgroup.bridgeid. Host ids come from netcard ids with the trailing _name
	 * removed, as in the bridge query of findHostListByComputeAndStorageRes.
	 */
	public static boolean checkClusterPortgroupLink(String clusterId,String portgroupId){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		boolean link = true;
		String sql = "SELECT DISTINCT br.NAME FROM modelattribute HOST, modelattribute pg,"
				+ " modelelement br WHERE HOST.id = SUBSTRING(br.ID,	1,"
				+ " LENGTH(br.ID) - LENGTH(br. NAME) - 1) AND br.SUBTYPE = 'netcard' "
				+ "AND pg.ATTRNAME='portgroup.bridgeid' AND pg.ID=?" + 
				" AND pg.ATTRVALUE = br.NAME AND HOST .ATTRNAME = 'host.clusterid' AND HOST .ATTRVALUE = ?";
		Object[] args = {portgroupId,clusterId};		
		List<Map> rslist = grid.searchData(args, sql);
		if(rslist == null || rslist.size()==0){
			link = false;
		}
		return link;			
	}
	
	/**
	 * 返回可用作模板缓存的存储ID列表
	 * @return
	 */
	public static List<String> getTemplateCacheStorage(){
		// Builds the list in two parts. Storages already used as temp_cache relation targets come
		// first. Then shared storages (CEPH, FCSAN, ISCSI, GLUSTERFS) are added greedily. Two
		// storages count as related when some host mounts both. A shared storage is added only if
		// no storage already in the list is related to it.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<String> chacheStorageIds = new ArrayList<>();//所有可以做模板缓存的存储ID
		String searchTempStorageSql="select DISTINCT id2 from modelrelation where relation_type='temp_cache'";
		List<Map> usedCacheList = grid.searchData(null, searchTempStorageSql);
		for(Map idMap:usedCacheList){
			chacheStorageIds.add((String)idMap.get("ID2"));
		}
		
		// Pairs each shared storage sid with every storage rid mounted on a host that also mounts
		// sid, stored as "sid_to_rid". Because r1 and r2 may be the same row, every sid is also
		// paired with itself, which stops a chosen storage from being added twice. Pairs only ever
		// start with a shared storage, so existing cache targets of other types never block a
		// candidate.
		String searchRelationSql="select DISTINCT a1.id sid,r2.id2 rid from modelattribute a1,modelrelation r1,modelrelation r2 where "
				+ "r1.id1=r2.id1 and a1.id=r1.id2  and a1.ATTRNAME='storage.type' and a1.ATTRVALUE in('CEPH','FCSAN','ISCSI','GLUSTERFS') "
				+ "and r1.relation_type='host_storage_mount' and r2.relation_type='host_storage_mount' ORDER BY a1.id";
		List<Map> storageRelationList = grid.searchData(null, searchRelationSql);

		List<String> storageIdtoIdList=new ArrayList<>();//共享存储与可缓存存储的映射关系
		for(Map idRelationMap:storageRelationList){
			storageIdtoIdList.add(idRelationMap.get("SID")+"_to_"+idRelationMap.get("RID"));
		}
		// Runs the same join grouped per shared storage and counts its related storages. The
		// storage with the most related storages is tried first, and ties are broken by type name.
		String searchStorageSql="select sr.sid,sr.stype,count(sr.rid) rnum from "
				+ "(select DISTINCT a1.id sid,a1.ATTRVALUE stype,r2.id2 rid from modelattribute a1,modelrelation r1,modelrelation r2 where "
				+ "r1.id1=r2.id1 and a1.id=r1.id2  and a1.ATTRNAME='storage.type' and a1.ATTRVALUE in('CEPH','FCSAN','ISCSI','GLUSTERFS') "
				+ "and r1.relation_type='host_storage_mount' and r2.relation_type='host_storage_mount' ORDER BY a1.id) sr GROUP BY sr.sid,sr.stype "
				+ "ORDER BY rnum desc,stype asc";	
		List<Map> storageList = grid.searchData(null, searchStorageSql);//共享存储及其关联存储数量
		for(Map storageMap:storageList){
			String storageId = (String) storageMap.get("SID");
			String s = (String) storageMap.get("STYPE");
			// When no cache storage exists yet, the first shared storage is taken without any
			// check.
			if(chacheStorageIds.isEmpty()) {
				chacheStorageIds.add(storageId);
			}else {
				boolean isNewCacheId = true;
				for(String cacheStorageId:chacheStorageIds) {
					if(storageIdtoIdList.contains(cacheStorageId+"_to_"+storageId)){
						isNewCacheId = false;
						break;
					}
				}
				if(isNewCacheId){
					chacheStorageIds.add(storageId);
				}
			}
		}
		return chacheStorageIds;		
	}	
	/**
	 * 共享集群同步清理其它节点上LV目录下的残留dm设备
	 * @param storageId 
	 * @param lvIdList	LV名称列表
	 */
	public static void syncLvDmClean(String storageId,List<String> lvIdList, String isFullPath) {
		// Posts one LVMCENTER_OPT event with lvOptType cleanDm for storageId. Each LV name is
		// listed as a one-entry map under lvName, and isFullPath is passed through unchanged. Any
		// exception is logged and swallowed, including a null list or a null LV name rejected by
		// Hashtable, so callers never see a failure.
		try {
			Map<String,Object> context = new HashMap<>();
			context.put("storageId", storageId);
			context.put("lvOptType","cleanDm");
			List<Map<String,String>> lvList = new ArrayList<>();
			for(String lvName:lvIdList) {
				Map<String,String> lvMap = new Hashtable<String,String>();
				lvMap.put("lvName", lvName);
				lvList.add(lvMap);
			}
			context.put("lvList", lvList);
			context.put("isFullPath", isFullPath);
			BaseEventObject eventObject = new BaseEventObject("LVMCENTER_OPT", context);
			BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
			eventUtilInstance.postEvent(eventObject);
		}catch(Exception e) {
			logger.error("同步清理其它节点上的dm设备事件发送失败",e);
		}
	}

}
