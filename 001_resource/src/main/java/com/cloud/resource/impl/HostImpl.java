package com.cloud.resource.impl;

import com.cloud.resource.IHost;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.ClusterUpdate;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.communicate.nio.server.listener.KeepAliveListener;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.cloud.resource.job.JobRunUtil;
import com.communicate.nio.server.MessageManager;
import com.grid.gridinfo.ISysCode;
import java.util.Iterator;
import net.sf.json.JSONArray;
import com.cloud.resource.impl.fun.MultiHostDevCheck;
import com.cloud.resource.util.IpUtil;
import com.system.IGlobalParameter;
import java.util.Set;
import net.sf.json.JSONNull;
import com.cloud.resource.IInstaller;
import com.cloud.resource.impl.fun.HostInfo;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import java.util.HashSet;
import com.cloud.resource.impl.fun.CephHostUtil;
import com.cloud.resource.impl.fun.MultiIpAddDeployHost;
import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import java.sql.ResultSet;
import com.communicate.nio.server.ServerStart;
import com.grid.gridinfo.IAclRuleData;
import java.util.Date;
import com.cloud.resource.impl.fun.MultiSetHostFirewall;
import java.util.regex.Matcher;

/**
 * Each public method takes a parameter map keyed by attribute names such as "host.id", plus the
 * caller's "handlers" and "handlers_ip", which are written into the operation log. Services are
 * looked up through Activator inside each method, so instances hold no state of their own; only
 * the static constants below are shared.
 */
@SuppressWarnings("rawtypes")
public class HostImpl implements IHost{
	private static final Logger logger = LoggerFactory.getLogger(HostImpl.class);
	/**
	 * Parameter key that callers use to pass the host id. It is the same string as the host's own
	 * id attribute in grid records.
	 */
	private static String HOST_ID = "host.id";
	/**
	 * Parameter key that linkStorage and unlinkStorage use for the storage id.
	 */
	private static String STORAGE_ID = "storage.id";
	private static final Pattern IPMI_ADDR_PATTERN = Pattern.compile("[A-Za-z0-9:][A-Za-z0-9._:%\\-]*");
	/**
	 * Sort keys that queryHosts sends to searchSortForPage instead of the plain paged search. The
	 * static block below fills the list once, when the class loads.
	 */
	static List<String> fullSearchFieldName = new ArrayList<String>();
	static{
		fullSearchFieldName.add("host.cpu.num");
		fullSearchFieldName.add("host.mem.size");
		fullSearchFieldName.add("host.register.address");
	}
	/**
	 * Assigns a host to a cluster. The host must be registered (host.authentication exactly "1").
	 * If the host already belongs to a different cluster, it must have no distributed-storage OSD
	 * disk and no VM bound to it, and its VMs are re-pointed to the new cluster. If the cluster
	 * has HA with fibre-channel storage, the host must see that storage online. The method then
	 * refreshes the heartbeat HA cache, links the cluster's default storage and recomputes the
	 * cluster's compute capacity.
	 */
	@Override
	public Map<String, Object> settingCluster(Map<String, Object> params) {
		IGridData grid = getGridData();
		Map<String, String> hostInfo = null;
		Map<String, String> clusterInfo = null;
		String hostId = null;
		String hostName = null;
		String clusterId=null;
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			// The value returned by checkResId is kept as the name that both log calls record.
			hostName = ResParamUtil.checkResId("主机编号", params.get(HOST_ID));
			hostId = (String)params.get(HOST_ID);
			hostInfo = grid.getResInfo(hostId);
			ResParamUtil.checkResId("集群编号", params.get("host.clusterid"));
			clusterId = (String)params.get("host.clusterid");
			clusterInfo = grid.getResInfo(clusterId);
			// Unlike hostAuthenticationValidate, this check does not trim, so " 1" fails here.
			if(!"1".equals(hostInfo.get("host.authentication"))){
				throw new SystemException("该主机未注册");
			}
			// The checks above only read data. The transaction covers the attribute and relation
			// writes from here to the commit.
			trans.start();
			if(hostInfo.get("host.clusterid") != null && !("".equals(hostInfo.get("host.clusterid").toString().trim()))) {
				// Only a move between two different clusters is restricted. A host with no
				// cluster, or a blank one, skips these checks and is simply assigned.
				if(!clusterId.equals(hostInfo.get("host.clusterid"))) {
					//是否有超融合的存储盘，有则不能切集群
					List<Map<String,String>> hostDiskList = grid.searchRes("disk.hostid", hostId);
					for(Map<String,String> disk:hostDiskList) {
						if("/var/lib/ceph/osd".equals(disk.get("disk.mount"))) {
							throw new SystemException("超融合部署物理主机禁止切换集群");
						}
					}
					// A VM that is bound to this host blocks the move. VMs that merely run here
					// take the new cluster id with them.
					List<Map<String,String>> vmList = grid.searchRes("vm.hostid", hostId);
					List<Map<String,String>> vmbindList = grid.searchRes("vm.host.bind", hostId);//绑定漂移的物理主机不能切集群
					if(vmbindList!=null && vmbindList.size()>0){
						throw new SystemException("主机在原集群上绑定了虚拟机，不能切换集群");
					}else {
						// The VM cluster updates happen before host.clusterid is changed below; a
						// later failure leaves them to the rollback in the catch block.
						if(vmList!=null && vmList.size()>0) {
							for(Map<String,String> vmMap:vmList) {
								grid.setAttribute(vmMap.get("vm.id"), "vm.clusterid", "String", clusterId);
							}
						}
					}
				}
			}
			// The cluster is assigned before the HA check below, so an HA failure also relies on
			// the rollback.
			grid.setAttribute(hostId, "host.clusterid", "String", clusterId);
			String haFcStoragePath = "";
			String haFcStorageId = clusterInfo.get("cluster.ha.fcstorageid");
			String haEnable = clusterInfo.get("cluster.ha.enable");
			// HA is taken as enabled when cluster.ha.enable equals "true" ignoring case, and the
			// fibre-channel check applies only when a storage id is configured. For host h1 and
			// storage s1, the cache entry read is h1_s1 / host.storage.online; a missing entry, a
			// missing ATTRVALUE or "false" rejects the join.
			if(haEnable!=null && "true".equals(haEnable.toLowerCase())){
				if(haFcStorageId!=null && !"".equals(haFcStorageId)){
					ICacheData gridCache= (ICacheData)Activator.getReferenceService(ICacheData.class.getName());
					// This is the same cache key format that delete, unlinkStorage and
					// searchLinkStoreByhostId use.
					Map attrMap = gridCache.getAttribute(hostId+"_"+haFcStorageId, "host.storage.online");
					if(attrMap == null || attrMap.get("ATTRVALUE") == null || "false".equals(attrMap.get("ATTRVALUE"))){
						throw new SystemException("集群已启用HA光纤存储,加入集群的主机必须挂载HA光迁存储,且存储在主机上在线!");
					}
				}
			}
			// The storage path is looked up whenever an HA storage id is set, even when HA itself
			// is disabled. The path then goes into the heartbeat cache.
			if(haFcStorageId!=null && !"".equals(haFcStorageId)){
				Map<String,String> storageInfo = grid.getResInfo(haFcStorageId);
				haFcStoragePath = storageInfo.get("storage.location");
			}
			// Pushes the cluster's HA switches and the storage path into KeepAliveListener's
			// per-host cache. unsettingCluster resets the same entry to "false", "false", "".
			KeepAliveListener.setHostHAConfCache(hostId,clusterInfo.get("cluster.ha.enable"),clusterInfo.get("cluster.ha.rebootselfable"),haFcStoragePath);
			String defaultStarageId = clusterInfo.get("cluster.storage.defaultid");
			// The cluster's default storage, when it is set, is related to the joining host so
			// that the host mounts it.
			if(defaultStarageId!=null && !"".equals(defaultStarageId.trim())){
				grid.addRelation(hostId, defaultStarageId, "host_storage_mount");
			}
			// Capacity is recomputed only for the target cluster; the cluster the host left is not
			// recomputed here.
			ClusterUpdate.updateMaxComputeRes(clusterId);
			
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "主机设定集群", "实际参数："+params.toString(), "0", "", "");
			trans.commit();
			return null;
		} catch (Exception e) {
			// Both outcomes are logged under "主机设定集群", with result "0" or "1".
			trans.rollback();
			logger.error("主机设定集群业务层异常:",e);
			String errorInfo = e.getMessage()!=null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "主机设定集群", "实际参数："+params.toString(), "1", "", errorInfo);
			throw new SystemException((null!=e.getMessage())?e.getMessage():e.getMessage());
			
		}
	}
	
	/**
	 * grid 操作对象
	 * @return
	 */
	private IGridData getGridData(){
		// Looks up the grid data service on each call; nothing is cached in a field.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		return grid;
	}
	/**
	 * 校验主机上是否有运行的虚拟机
	 * @param hostid
	 */
	private void validateHostWhetherContainRunningVm(String hostid){
		// Throws if any VM record has vm.hostid equal to this host, whatever its vm.state.
		List<Map<String,String>> vms = getGridData().searchRes("vm.hostid", hostid);
		if(vms != null && vms.size() > 0){
			throw new SystemException("该主机上有运行的虚拟机!");
		}
	}
	
	/**
	 * 校验主机是否被虚拟机绑定
	 * @param hostid
	 */
	private void validateHostWhetherBindedByVm(String hostid) {
		// Lists the binding VM ids in the error text, concatenated with no separator; VMs vm1 and
		// vm2 give "vm1vm2".
		List<Map<String,String>> vms = getGridData().searchRes("vm.host.bind", hostid);
		if(vms.size() > 0) {
			StringBuilder sBuilder = new StringBuilder();
			for(Map vmid : vms) {
				sBuilder.append(vmid.get("vm.id"));
			}
			throw new SystemException("当前物理机被如下虚拟机绑定!" + sBuilder.toString());
		}
	}
	
	/**
	 * 校验主机上是否存在运行虚拟机使用该存储
	 * @param hostid
	 * @param storageid
	 */
	private void validateHostWhetherContainVmRunningOnStorage(String hostid,String storageid){
		// Used by unlinkStorage. It rejects the unlink when any VM placed on this host has
		// vm.storageid equal to the storage being unlinked.
		List<Map<String,String>> vms = getGridData().searchRes("vm.hostid", hostid);
		if(vms.size() > 0){
			for(Map vmi : vms){
				Object storage = vmi.get("vm.storageid");
				if(storage != null && storage.equals(storageid))
					throw new SystemException("该主机上有运行的虚拟机创建在该存储!");
			}
		}
	}
	/**
	 * Powers on a stopped host through IPMI. Validation failures save a failed log entry and
	 * rethrow. Once validation passes, a success entry is saved before the power commands run, and
	 * it is rewritten to failed if they fail. The returned map carries startid, which both log
	 * calls also use.
	 */
	@Override
	public Map<String, Object> start(Map<String, Object> params) {
		String logId = null;
		String startid = SystemUtil.getUUID();
		String hostId = (String) params.get(HOST_ID);
		Map<String,String> hostInfoMap = new HashMap<String, String>();
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		try {
			ResParamUtil.checkResId("主机ID", hostId);
			hostInfoMap = grid.getResInfo(hostId);
			// The host must be authenticated and have host.state "0"; hostStopedValidate rejects
			// every other state, including a missing one.
			hostAuthenticationValidate(hostId,hostInfoMap);
			hostStopedValidate(hostId,hostInfoMap);
			// An empty or missing host.ipmiaddr means remote power control is not possible for
			// this host.
			if("".equals(hostInfoMap.get("host.ipmiaddr")) || hostInfoMap.get("host.ipmiaddr") ==null){
				throw new SystemException("主机"+hostId+"不支持IPMI,无法远程启动");
			}
			// The pattern check keeps the address a single token in the command strings built
			// below.
			if(!IPMI_ADDR_PATTERN.matcher(hostInfoMap.get("host.ipmiaddr")).matches()){
				throw new SystemException("主机"+hostId+"的IPMI地址格式不正确");
			}
		}catch (Exception e) {
			logger.error("启动物理机业务层异常:",e);
			String errorInfo = e.getMessage()!=null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "启动物理机", "实际参数："+params.toString(), "1",startid, errorInfo);
			throw new SystemException(errorInfo);
		}
		// The log id is kept so that the catch below can update this entry instead of adding a
		// second one.
		logId=SystemLogUtil.saveLog(params.get("handlers"), hostId, hostInfoMap.get("host.name"), params.get("handlers_ip"), "启动物理机", "实际参数："+params.toString(), "0",startid, "");
		try {
			// The power status query runs first, with a 10-second timeout. A nonzero "ret" is
			// treated as an IPMI communication failure, and no power-on is sent.
			String ip = hostInfoMap.get("host.ipmiaddr");
			//通过IPMI查询电源状态，通信正常后再上电
			String CMD = "ipmitool -I lanplus -H "+ ip+" -U IPMI_USER -P IPMI_PASSWORD chassis power status" ;
			// RunCommandUtil.exec returns a map whose "ret" is the exit code; the cast assumes it
			// is an Integer.
			Map<String,Object> res=RunCommandUtil.exec(CMD,10*1000);
			if((Integer)res.get("ret")!=0){
				throw new SystemException("获取主机状态失败:IPMI通信异常");
			}
			CMD = "ipmitool -I lanplus -H  "+ ip+" -U IPMI_USER -P IPMI_PASSWORD chassis power on" ;
			// The power-on command gets a 5-second timeout.
			res=RunCommandUtil.exec(CMD,5*1000);
		} catch (Exception e) {
			// Rewrites the entry saved above, under its log id, to result "1" with the failure
			// cause, then rethrows.
			logger.error("启动物理机业务层异常:",e);
			String errorInfo = e.getMessage()!=null ? e.getMessage() : SystemUtil.getStackTrace(e);
			Map<String,Object> logparams = new HashMap<String,Object>();
			logparams.put("ID", logId);
			logparams.put("OPERATE_RESULT", "1");
			logparams.put("FAILURE_CAUSE", errorInfo);
			SystemLogUtil.updateLog(logparams);
			throw new SystemException(errorInfo);
		}
		// The result carries the flow id so the caller can follow the operation's log entries.
		Map<String,Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}
	
	/**
	 * Shuts a host down through the queued "phyHostShutdown" job. The host may not be the machine
	 * this code runs on, nor one carrying host.nfsnode.state. It must be authenticated, have
	 * host.state "1" and have an initialised session. The log entry saved before queuing is the
	 * one the job is given.
	 */
	@Override
	public Map<String, Object> stop(Map<String, Object> params) {
		String hostId = (String)params.get(HOST_ID);
		String logId=null;
		String startid = SystemUtil.getUUID();
		Map<String,String> hostInfoMap = new HashMap<String, String>();
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String controller = "";
		try{
			// This guard matches only when the host's resource id equals this machine's host name.
			InetAddress addr = InetAddress.getLocalHost();
			controller = addr.getHostName();
			if((!"".equals(controller))&& controller.equals(hostId)){//禁止将控制节点的物理机停机
				throw new SystemException("不能停止当前管控节点!");
			}
			ResParamUtil.checkResId("主机ID", hostId);
			hostInfoMap = grid.getResInfo(hostId);
			// A host that has host.nfsnode.state set, with any value, cannot be stopped.
			if(hostInfoMap.get("host.nfsnode.state")!=null){
				throw new SystemException("不能停止当前镜像存储节点!");
			}
			// hostAuthenticationValidate, then hostRunningValidate: a host must be registered and
			// online (host.state "1") before it is stopped.
			hostAuthenticationValidate(hostId,hostInfoMap);
			hostRunningValidate(hostId,hostInfoMap);
			//校验是否执行过会话初始化
			DataUtil.checkHostSessionAvailable(hostId);
		}catch (Exception e) {
			logger.error("停止物理机业务层异常:",e);
			String errorInfo = e.getMessage()!=null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "停止物理机", "实际参数："+params.toString(), "1",startid, errorInfo);
			throw new SystemException(e.getMessage());
		}
		// Saved with result "0" before the job is queued. The job receives logId, and failures
		// below update this same entry.
		logId = SystemLogUtil.saveLog(params.get("handlers"), hostId, hostInfoMap.get("host.name"), params.get("handlers_ip"), "停止物理机", "实际参数："+params.toString(), "0",startid, "");
		try{
			// Hashtable rejects null keys and values, so a null host id, host map or startid
			// throws NullPointerException here.
			Map<String,Object> params2 = new Hashtable<String, Object>();
			params2.put("hostId", hostId);
			params2.put("host", hostInfoMap);
			params2.put("startid", startid);
			try{
				// The job runner is a bean named "jobThread"; addJob receives the job name, its
				// arguments, a display name and the log id.
				JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
				jobThread.addJob("phyHostShutdown", params2, "停止主机", logId);
			}catch (Exception e) {
				// A failure whose message is exactly "任务运行超时" (task run timed out) is not treated
				// as an error, so the call returns normally with startid.
				String errorInfo = e.getMessage();
				//任务超时不视为失败
				if(!"任务运行超时".equals(errorInfo)){
					throw new SystemException(errorInfo);
				}
			}
		}catch (Exception e) {
			// Any other failure rewrites the saved entry to "1" with the cause.
			logger.error("停止物理机业务层异常:",e);
			String errorInfo = e.getMessage()!=null ? e.getMessage() : SystemUtil.getStackTrace(e);
			Map<String,Object> logparams = new HashMap<String,Object>();
			logparams.put("ID", logId);
			logparams.put("OPERATE_RESULT", "1");
			logparams.put("FAILURE_CAUSE", errorInfo);
			SystemLogUtil.updateLog(logparams);
			throw new SystemException(errorInfo);
		}
		Map<String,Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}
	
	/**
	 * 校验主机是否在线
	 * @param hostid
	 * @param hostInfoMap
	 */
	static void hostRunningValidate(String hostid,Map<String,String> hostInfoMap){
		// Only host.state "1" passes; null and every other value throw. stop, restart and
		// collectInfoAndupdate rely on this meaning of "1".
		String state = hostInfoMap.get("host.state");
		if(state != null && "1".equals(state)){
			return;
		}
		throw new SystemException("主机： "+hostid+"不在线,或未注册！");
	}
	
	/**
	 * 只有停机状态允许开机操作
	 * @param hostid
	 * @param hostInfoMap
	 */
	private void hostStopedValidate(String hostid,Map<String,String> hostInfoMap){
		// Only host.state "0" passes, which is the one state start() accepts.
		String state = hostInfoMap.get("host.state");
		if(state != null && "0".equals(state)){
			return;
		}
		throw new SystemException("主机： "+hostid+"没有停止！");		
	}


	/**
	 * Reboots a host through the queued "phyHostReboot" job, with the same controller,
	 * authentication, online and session guards as stop. Unlike stop, it saves the success entry
	 * before validating. A failure then saves a second entry with result "1" under the same
	 * startid instead of updating the first. A host with host.nfsnode.state is not rejected here.
	 */
	@Override
	public Map<String, Object> restart(Map<String, Object> params) {
		String logId=null;
		String hostId = (String) params.get(HOST_ID);
		String startid = SystemUtil.getUUID();
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String controller = "";
		// The host record is read before checkResId runs, because the log entry below needs the
		// host name.
		Map<String,String> hostInfoMap = grid.getResInfo(hostId);
		// This entry is written before any check, so it exists even when validation then fails.
		logId = SystemLogUtil.saveLog(params.get("handlers"), hostId, hostInfoMap.get("host.name"), params.get("handlers_ip"), "重启物理机", "实际参数："+params.toString(), "0",startid, "");
		try{
			ResParamUtil.checkResId("主机ID", hostId);
			// Same controller guard as stop: the host id is compared with this machine's host
			// name.
			InetAddress addr = InetAddress.getLocalHost();
			controller = addr.getHostName();
			if((!"".equals(controller))&& controller.equals(hostId)){//禁止重启控制节点的物理机
				throw new SystemException("禁止重启充当控制节点的主机");
			}
			//校验主机是否通过认证
			hostAuthenticationValidate(hostId,hostInfoMap);
			//校验主机是否在线
			hostRunningValidate(hostId,hostInfoMap);
			//校验是否执行过会话初始化
			DataUtil.checkHostSessionAvailable(hostId);
			// The job arguments have the same shape as stop's: hostId, the host record and
			// startid.
			Map<String,Object> params2 = new Hashtable<String, Object>();
			params2.put("hostId", hostId);
			params2.put("host", hostInfoMap);
			params2.put("startid", startid);
			try{
				JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
				// As in stop, a failure whose message is exactly the task-timeout text is
				// swallowed.
				jobThread.addJob("phyHostReboot", params2, "重启主机", logId);
			}catch (Exception e) {
				String errorInfo = e.getMessage();
				//任务超时不视为失败
				if(!"任务运行超时".equals(errorInfo)){
					throw new SystemException(errorInfo);
				}
			}
		}catch (Exception e) {
			// On failure a new log entry with result "1" is saved; the earlier "0" entry is left
			// as written.
			logger.error("重启物理机业务层异常:",e);
			String errorInfo = e.getMessage()!=null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "重启物理机", "实际参数："+params.toString(), "1",startid, errorInfo);
			throw new SystemException(e.getMessage());
		}
		Map<String,Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}
	private void hostAuthenticationValidate(String hostid,Map<String,String> hostInfoMap){
		String authenti = hostInfoMap.get("host.authentication");
		// The value is trimmed first, so "1 " also passes. Null and any other value fail.
		if(authenti!=null && "1".equals(authenti.trim())){
			return;
		}
		throw new SystemException("主机 "+hostid+" 没有通过认证!");
	}
	/**
	 * Puts a host into maintenance mode by setting host.ismending to "true" as a Boolean
	 * attribute. There is no check of the current value, so calling it again succeeds again.
	 * devcheck skips hosts in this mode.
	 */
	@Override
	public Map<String, Object> mending(Map<String, Object> params) {
		String hostId = (String) params.get("host.id");
		String hostName = null;
		String startid = SystemUtil.getUUID();
		try {
			IGridData grid = getGridData();
			hostName = ResParamUtil.checkResId("主机编号", hostId);
			// This sets the flag only; VMs and jobs on the host are not touched.
			grid.setAttribute(hostId, "host.ismending", "Boolean", "true");
			SystemLogUtil.saveLog(params.get("handlers"), hostId,hostName, params.get("handlers_ip"), "主机进入运维模式", "实际参数："+params.toString(), "0", "", "");
		} catch (Exception e) {
			logger.error("进入运维模式业务层异常:",e);
			String errorInfo = e.getMessage()!=null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), hostId,hostName, params.get("handlers_ip"), "主机进入运维模式", "实际参数："+params.toString(), "1", "", errorInfo);
			throw new SystemException((null!=e.getMessage())?e.getMessage():e.getMessage());
			
		}
		// Returns a fresh startid that no log entry uses; the success log above passes an empty
		// id.
		Map<String,Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}


	/**
	 * Leaves maintenance mode, but only for a host whose flag is currently set.
	 */
	@Override
	public Map<String, Object> unMending(Map<String, Object> params) {
		String hostId = (String) params.get("host.id");
		String hostName = null;
		String startid = SystemUtil.getUUID();
		try {
			IGridData grid = getGridData();
			hostName = ResParamUtil.checkResId("主机编号", hostId);
			// 获取主机info
			Map<String, String> host = grid.getResInfo(hostId);
			// Boolean.valueOf treats null and any text other than "true" (ignoring case) as false,
			// so a host that never entered maintenance is rejected.
			boolean isMending = Boolean.valueOf(host.get("host.ismending"));
			if (!isMending) {
				throw new SystemException("主机未进入运维模式");
			}
			grid.setAttribute(hostId, "host.ismending", "Boolean", "false");
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "主机退出运维模式",
					"实际参数：" + params.toString(), "0", "", "");
		} catch (Exception e) {
			logger.error("退出运维模式业务层异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "主机退出运维模式",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * Lists a host's network cards by their netcard.hostid attribute. dataCount is the size of the
	 * list.
	 */
	@Override
	public Map<String, Object> queryNICs(Map<String, Object> params) {
		String startid = SystemUtil.getUUID();
		try {
			ResParamUtil.checkResId("主机编号", params.get(HOST_ID));
			List<Map<String, String>> networkCards = getGridData().searchRes("netcard.hostid",
					params.get(HOST_ID).toString());
			Map<String, Object> retMap = new HashMap<String, Object>();
			// dataCount and result describe the same list. The failure log passes an empty
			// resource id, because the host id may be the invalid value.
			retMap.put("dataCount", networkCards.size());
			retMap.put("result", networkCards);
			retMap.put("startid", startid);
			return retMap;
		} catch (Exception e) {
			// Failures are logged with this call's startid before the exception is rethrown.
			logger.error("查询主机网卡业务异常：", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询主机网卡",
					"实际参数：" + params.toString(), "1", startid, errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Same shape as queryNICs, for disk records, but no startid is returned or logged.
	 */
	@Override
	public Map<String, Object> queryDisks(Map<String, Object> params) {
		try {
			ResParamUtil.checkResId("主机编号", params.get(HOST_ID));
			List<Map<String, String>> disks = getGridData().searchRes("disk.hostid", params.get(HOST_ID).toString());
			// dataCount is just the list size, because this query is not paged.
			Map<String, Object> retMap = new HashMap<String, Object>();
			retMap.put("dataCount", disks.size());
			retMap.put("result", disks);
			return retMap;
		} catch (Exception e) {
			logger.error("查询主机磁盘业务异常：", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询主机磁盘",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Deletes a host together with its network cards, disks, relations, cache flags and heartbeat
	 * entry, inside one transaction. Deletion is refused while the host has a running task, an
	 * open session, a VM that is not stopped, a VM bound to it, or local storage.
	 */
	@Override
	public Map<String, Object> delete(Map<String, Object> params) {
		IGridData grid = getGridData();
		String startid = SystemUtil.getUUID();
		String hostId = null;
		String hostName = null;
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			// The transaction starts before any check, so every write below, including the VM
			// detach, happens within it.
			trans.start();
			hostName = ResParamUtil.checkResId("主机编号", params.get("host.id"));
			hostId = (String) params.get("host.id");
			grid.getResInfo(hostId);
			// 1、判断此物理主机是否存在运行的任务
			// 查询此物理主机上是否有'执行中'的任务
			String searchRunjobSql = "select JOBSTARTID from cloud_system_log s,jobrunstep j where s.JOBSTARTID=j.STARTID and s.OPERATE_RESULT='2' and j.RUN_HOST =?";
			List<Map> runJobList = grid.searchData(new Object[] { hostId }, searchRunjobSql);
			if (runJobList != null && runJobList.size() > 0) {
				throw new SystemException("物理主机上存在'执行中'的任务，请等待任务运行完成后再试。");
			}
			// 2、验证：不能删除已连接的物理主机
			if (MessageManager.checkSession(hostId)) {
				throw new SystemException("禁止删除'已连接'的物理主机。提示：关闭物理主机上的'控制代理'服务可断开连接");
			}
			// 3、判断是否有虚拟机存在
			List<Map<String, String>> vmList = grid.searchRes("vm.hostid", hostId);
			if (vmList != null && vmList.size() > 0) {
				if (vmList != null && vmList.size() > 0) {
					// Every VM here must have vm.state "0". Each stopped VM is detached by
					// clearing vm.hostid as the loop goes, so VMs earlier in the list are already
					// detached when a later one throws.
					for (Map<String, String> vmInfo : vmList) {
						if (!"0".equals(vmInfo.get("vm.state"))) {
							throw new SystemException("物理主机上存在未停止的虚拟机，请先停止虚拟机或将虚拟机迁移到其它物理主机，然后再删除物理主机");
						}
						grid.setAttribute(vmInfo.get("vm.id"), "vm.hostid", "");
					}
				}
			}
			// Bindings are checked after the detach loop, so a bound VM found here also sends the
			// detach writes to the rollback.
			List<Map<String, String>> vmbindList = grid.searchRes("vm.host.bind", hostId);
			if (vmbindList != null && vmbindList.size() > 0) {
				throw new SystemException("物理主机绑定了虚拟机，请先解除绑定再删除物理主机");
			}
			// 4、判断本地存储是否存在
			List<Map<String, String>> localStorageList = grid.searchRes("storage.local.hostid", hostId);
			// Local storage has to be removed first; its records reference the host through
			// storage.local.hostid.
			if (localStorageList != null && localStorageList.size() > 0) {
				throw new SystemException("物理主机上存在本地存储，请先删除本地存储再删除物理主机");
			}
			// 5、删除关联的共享存储的缓存标记
			List<Map<String, String>> linkStorageList = grid.searchResById1(hostId, "host_storage_mount");
			// The cache flags are deleted while the relation list is still intact; once the
			// relations are removed below, the storage ids are no longer reachable from the host.
			ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());
			// Each linked storage contributes one key, hostId_storageId, to the deletion.
			for (Map<String, String> storage : linkStorageList) {
				String storageId = storage.get("storage.id");
				gridCache.deleteAttribute(hostId + "_" + storageId, "host.storage.online");
			}
			// 删除关系
			grid.deleteAllRelationsById1(hostId);
			// Relations are removed where the host is the first end and where it is the second, so
			// no relation still points at the deleted id.
			grid.deleteAllRelationsById2(hostId);
			// 6、删除网卡
			List<Map<String, String>> networkCards = grid.searchRes("netcard.hostid", hostId);
			// Network cards are removed by the id found on each record.
			for (Map<String, String> nci : networkCards) {
				grid.deleteResInfo(nci.get("netcard.id"));
			}
			// 7、删除磁盘
			List<Map<String, String>> disks = grid.searchRes("disk.hostid", hostId);
			// Disks are removed the same way; the host record itself goes last.
			for (Map<String, String> di : disks) {
				grid.deleteResInfo(di.get("disk.id"));
			}
			// 删除主机
			grid.deleteResInfo(hostId);
			// 删除心跳缓存
			KeepAliveListener.removeHostData(hostId);
			// The success entry is saved before the host's cached attributes are cleared and
			// before the commit.
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "主机删除",
					"实际参数：" + params.toString(), "0", "", "");
			// Drops any attributes still cached for the removed host id.
			grid.clearCacheAttrById(hostId);
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("删除主机业务层异常:", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "主机删除",
					"实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * Links a host to a storage in one of three ways, depending on storage.type. CEPH storage is
	 * first checked against the host's existing CEPH links, a "2" log entry is saved, and the
	 * "hostLinkStorage" job runs and waits. LOCALFILE and LOCALBLOCK storage may be linked to one
	 * host only, and no log entry is saved for them. Any other type saves a "0" entry. In every
	 * case the "host_storage_mount" relation is then added, without a transaction.
	 */
	@Override
	public Map<String, Object> linkStorage(Map<String, Object> params) {

		String startid = SystemUtil.getUUID();
		DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		IGridData grid = this.getGridData();
		String logId = null;
		String monitor = "";
		// These checks run outside any try block, so their failures propagate without a log entry.
		ResParamUtil.checkResId("主机编号", params.get(HOST_ID));
		ResParamUtil.checkResId("存储编号", params.get(STORAGE_ID));
		// The storage record decides the branch below; its storage.type is compared as an exact
		// upper-case string.
		Map<String, String> storage = grid.getResInfo((String) params.get(STORAGE_ID));
		// 如果是ceph，需要远程执行主机关联存储的job，在添加网格关联关系之前写入日志
		if ("CEPH".equals(storage.get("storage.type"))) {
			// 日志
			logId = SystemLogUtil.saveLog(params.get("handlers"), params.get(HOST_ID).toString().toString(), "",
					params.get("handlers_ip"), "主机关联存储", "实际参数：" + params.toString(), "2",
					startid, "");
			// Finds the monitor-IP attribute of storages already related to this host. The first
			// value found must equal the new storage's storage.ceph.monitorip string exactly, so a
			// host's CEPH links stay on one monitor list.
			String sql = "select a.ATTRVALUE from modelattribute a, modelrelation r where a.ID = r.ID2 and a.ATTRNAME='storage.ceph.monitorip' and r.ID1=?";
			List<Map> relationCephMonIpList = grid.searchData(new Object[] { params.get("host.id") }, sql);
			// A host with no CEPH links yet returns no rows and skips the check.
			if (relationCephMonIpList != null && !relationCephMonIpList.isEmpty()) {
				String relationMonIp = (String) relationCephMonIpList.get(0).get("ATTRVALUE");
				if (!relationMonIp.equals(storage.get("storage.ceph.monitorip"))) {
					throw new SystemException("同一主机只能关联同一CEPH集群的存储(pool)");
				}
			}

			String[] monitorIP = storage.get("storage.ceph.monitorip").split(",");
			// The monitor host is the owner of the first network card whose address equals one of
			// the monitor IPs, tried in list order. If none matches, monitor stays "".
			for (String ip : monitorIP) {
				List<Map<String, String>> netcards = grid.searchRes("netcard.ipaddress", ip);
				if (netcards.size() > 0) {
					monitor = netcards.get(0).get("netcard.hostid");
					break;
				}
			}

			// The CEPH cluster id is the storage id with "_" + storage.location removed. Id
			// "cephA_pool1" with location "pool1" gives "cephA". replace removes every occurrence
			// of that text, not only a trailing one.
			String cephId = storage.get("storage.id")
					.replace("_" + storage.get("storage.location"), "");
			try {
				// 保存执行任务的参数
				Map<String, Object> jobParams = new HashMap<String, Object>();
				jobParams.put("storageid", cephId);
				jobParams.put("hostId", params.get(HOST_ID));
				jobParams.put("monitor", monitor);
				jobParams.put("monitorIP", monitorIP);
				jobParams.put("key", storage.get("storage.ceph.key"));
				jobParams.put("ip", storage.get("storage.ceph.monitorip"));
				jobParams.put("adminKey", storage.get("storage.ceph.key"));
				jobParams.put("storageLocation", storage.get("storage.location"));
				// executeJob receives the job parameters under "params" and the flow id under
				// "startid".
				Map<String, Object> jobargs = new HashMap<String, Object>();
				jobargs.put("params", jobParams);
				jobargs.put("startid", startid);
				// 执行任务
				JobRunUtil.executeJob("hostLinkStorage", jobargs);
			} catch (Exception e) {
				// Job failures are passed to DataUtil.handleExceptionAndSysLog together with the
				// log id saved above.
				logger.error("主机关联存储job异常", e);
				// 异常处理并更新日志
				DataUtil.handleExceptionAndSysLog(e, logId);
			}
		}
		// 本地存储只能关联一台主机
		else if ("LOCALFILE".equals(storage.get("storage.type")) || "LOCALBLOCK".equals(storage.get("storage.type"))) {
			// searchResById2 finds relations in which this storage is the second end. Any existing
			// link makes the local storage unavailable to another host.
			List list = grid.searchResById2((String) params.get(STORAGE_ID), "host_storage_mount");
			if (list != null && list.size() > 0) {
				throw new SystemException(storage.get("storage.type") + "类型存储只能关联一台主机");
			}
		}
		// 其它类型存储
		else {
			// 日志
			logId = SystemLogUtil.saveLog(params.get("handlers"), params.get(HOST_ID).toString().toString(), "",
					params.get("handlers_ip"), "主机关联存储", "实际参数：" + params.toString(), "0",
					startid, "");
		}
		// The relation is added for every storage type, after the branch-specific work. Its
		// failure goes through the same handler with whatever logId the branch set.
		try {
			grid.addRelation(params.get(HOST_ID).toString(), params.get(STORAGE_ID).toString(), "host_storage_mount");
		} catch (Exception e) {
			logger.error("主机关联存储网格关系添加异常", e);
			// 异常处理并更新日志
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		// The returned startid matches the one on this call's log entry, when an entry was
		// written.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * Unlinks a storage from a host. The unlink is refused for storages used by a VM on this host,
	 * for local storages and for the storage with id "mirrors_storage". It also clears the
	 * cluster's default storage when no host in the host's cluster still links it.
	 */
	@Override
	public Map<String, Object> unlinkStorage(Map<String, Object> params) {
		String startid = SystemUtil.getUUID();
		// 主机ID
		String hostId = (String) params.get(HOST_ID);
		// 存储ID
		String storageId = (String) params.get(STORAGE_ID);
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			ResParamUtil.checkResId("主机ID", hostId);
			ResParamUtil.checkResId("存储ID", storageId);
			// 解除'关联'验证：不能解除正在运行虚拟机的共享存储，即：如果此主机上有虚拟机使用此共享存储，则不能解除关联
			this.validateHostWhetherContainVmRunningOnStorage(hostId, storageId);
			// Validation above runs before the transaction, but its failures still go to the catch
			// block, which rolls back and logs.
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			// 获取存储信息
			Map<String, String> storage = grid.getResInfo(storageId);
			// 本地存储和镜像存储不能解除关联
			if("LOCALBLOCK".equals(storage.get("storage.type").toUpperCase()) || "LOCALFILE".equals(storage.get("storage.type"))){
				throw new SystemException("本地存储无法解除关联");
			}
			// The check is on the fixed id "mirrors_storage", not on a type.
			if ("mirrors_storage".equals(storage.get("storage.id"))) {
				throw new SystemException("镜像存储无法解除关联");
			}
			// The relation removal, the cache cleanup and the possible default reset below share
			// this transaction.
			trans.start();
			// 删除网格信息中的关联关系
			this.getGridData().deleteRelation(hostId, storageId, "host_storage_mount");
			// 删除此存储的缓存标记
			ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());
			// Removes the online flag hostId_storageId so that no stale state is left for a link
			// that no longer exists.
			gridCache.deleteAttribute(hostId + "_" + storageId, "host.storage.online");
			// 如果集群默认共享存储与解除关联的共享存储相等且集群中的所有主机都不与此共享存储关联，则需要把集群默认存储置为空
			Map<String, String> hostMap = grid.getResInfo(hostId);
			// The host's cluster is read after the relation is deleted. Since this host's link is
			// already gone, it does not count in the scan below.
			String clusterId = hostMap.get("host.clusterid");
			String defaultClusterStorageId = (String) grid.getAttibuteValue(clusterId, "cluster.storage.defaultid");
			// Example: cluster c1 has default storage s1 and hosts h1 and h2. Unlinking h1 from s1
			// keeps the default while h2 still links s1, and sets it to "" when no host in c1
			// does.
			if (clusterId != null && !"".equals(clusterId)) {
				if (storageId.equals(defaultClusterStorageId)) {
					boolean flag = true;
					Map<String, String> searchParams = new HashMap<String, String>();
					searchParams.put("host.clusterid", clusterId);
					// All hosts whose host.clusterid equals this cluster are scanned, and the scan
					// stops at the first one that still has the relation.
					List<Map<String, String>> hostList = grid.searchResByType(searchParams, "host");
					for (Map<String, String> host : hostList) {
						boolean isExist = grid.isExistRelation(host.get("host.id"), storageId, "host_storage_mount");
						if (isExist) {
							flag = false;
							break;
						}
					}
					// flag stays true only when no host in the cluster still links the storage.
					if (flag) {
						// 置空
						grid.setAttribute(clusterId, "cluster.storage.defaultid", "");
					}

				}
			}
			// 记录操作日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "解除存储关联",
					"实际参数：" + params.toString(), "0", startid, "");
			// 提交事务
			trans.commit();
		} catch (Exception e) {
			// The failure entry is saved with this call's startid, like the success entry.
			trans.rollback();
			String errorInfo = (e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e));
			// 记录操作日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "解除存储关联",
					"实际参数：" + params.toString(), "1", startid, errorInfo);
			throw new SystemException(e.getMessage());
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	/**
	 * Lists deployed hosts, those with host.deploy.state "2", by adding that filter to the
	 * caller's map, which is modified in place. Each host gets a host.isconnected flag, the name
	 * of its OpenStack driver when it has one, and names added by DataUtil.addNametoResInfo.
	 */
	@Override
	public Map<String, Object> queryHosts(Map params) {
		IGridData grid = this.getGridData();
		Map<String, Object> resMap = new HashMap<String, Object>();
		String startid = SystemUtil.getUUID();
		try {
			// Puts the filter straight into the caller's map, so the caller sees the added key
			// after the call.
			params.put("host.deploy.state", "2");
			// The unpaged branch applies only when neither paging key is present. If just one of
			// them is given, the paged branch runs.
			if (!params.containsKey("page.startnum") && !params.containsKey("page.everypagenum")) {
				params.remove("handlers_ip");
				params.remove("handlers");
				List<Map<String, String>> list = grid.searchResBylike(params, "host");
				resMap.put("result", list);
			} else {
				String searchOrderby = (String) params.get("search.orderby");
				// Sorting by CPU count or memory size is descending. Sorting by register address
				// is ascending and passes obj.ip / obj.type hints to the grid search.
				if (fullSearchFieldName.contains(searchOrderby)) {
					String orderbyType = "DESC";
					// The register-address sort uses these two hints; the CPU and memory sorts do
					// not set them.
					if ("host.register.address".equals(searchOrderby)) {
						params.put("obj.ip", true);
						params.put("obj.type", "host.id");
						orderbyType = "ASC";
					}
					resMap = grid.searchSortForPage(params, orderbyType);
				} else {
					// Any other sort key, or none, goes to the plain paged search on type "host".
					resMap = grid.searchResForPage(params, "host");
				}

			}

			List<Map<String, String>> resList = (List<Map<String, String>>) resMap.get("result");

			// Both branches leave the host list under "result", which this loop decorates in
			// place.
			for (Map<String, String> host : resList) {
				String hostId = host.get("host.id");
				host.put("host.isconnected", String.valueOf(MessageManager.checkSession(hostId)));
				// 如果主机是openstack，则去关联openstack驱动表中去获取名称
				Object driverid = host.get("host.openstack.driverid");
				// When host.openstack.driverid is set, the driver record's openstackdriver.name is
				// copied in as host.openstack.name.
				if (driverid != null && !"".equals(driverid)) {
					Map<String, String> map = grid.getResInfo(driverid.toString());
					String dirveName = map.get("openstackdriver.name");
					host.put("host.openstack.name", dirveName);
				}
			}
			// The result is replaced with the list returned by addNametoResInfo, and startid is
			// added after the try block.
			resMap.put("result", DataUtil.addNametoResInfo(resList));
		} catch (Exception e) {
			logger.error("查询主机业务层异常：", e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 写入日志
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询主机",
					"实际参数：" + params.toString(), "1", startid, errorInfo);
			throw new SystemException(e.getMessage());
		}
		resMap.put("startid", startid);
		return resMap;
	}

	
	/**
	 * Updates host.name and/or host.desc. A name is checked for uniqueness only when it differs
	 * from the stored one, and a description must pass the length check. Keys that are absent
	 * leave their attribute unchanged.
	 */
	@Override
	public Map<String,Object> modifyHost(Map<String, String> params){
		//校验参数
		String id = null;
		Map<String,String> hostInfo = null;
		
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			//初始化gridData服务
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			id = params.get("host.id");
			// The host record is read before checkResId runs; the stored name is needed for the
			// comparison below.
			hostInfo = grid.getResInfo(id);
			//检查必传参数
			ResParamUtil.checkResId("主机编号",params.get("host.id"));
			
			Object name =params.get("host.name");
			trans.start();
			// containsKey, not a non-null test, decides whether the name is written, so a key that
			// is present always leads to a write.
			if(params.containsKey("host.name")){
				// Re-sending the current name skips checkNameLimitParam, so a host can keep its
				// own name.
				if(!name.equals(hostInfo.get("host.name"))){
					//判断主机是否重名
					ResParamUtil.checkNameLimitParam("主机名称", params.get("host.name"), "host");
				}
				//更新参数
				grid.setAttribute(params.get("host.id").toString(), "host.name", "String", params.get("host.name"));
			}
			// The description is length-checked and written only when the key is present.
			if(params.containsKey("host.desc")){
				ResParamUtil.checkLenthParam("主机描述", params.get("host.desc"));
				grid.setAttribute(params.get("host.id").toString(), "host.desc", "String", params.get("host.desc"));
			}
			SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"),"",params.get("handlers_ip"),"修改主机信息","实际参数："+params.toString(),"0","","");
			trans.commit();
			// Success returns null rather than a startid map.
			return null;
		} catch (Exception e) {
			trans.rollback();
			logger.error("修改主机信息业务层异常：",e);
			String errorInfo="";
			errorInfo=e.getMessage()==null?SystemUtil.getStackTrace(e):e.getMessage();
			
			SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"),"",params.get("handlers_ip"),"修改主机信息","实际参数："+params.toString(),"1","",errorInfo);
			
			throw new SystemException(e.getMessage());
		}
		
	}

	/**
	 * Removes a host from its cluster. The host must have no VM on it, no VM bound to it and no
	 * OSD disk mounted at /var/lib/ceph/osd, and it must currently be in a cluster. Its HA
	 * heartbeat settings are reset, and the old cluster's capacity is recomputed.
	 */
	@Override
	public Map<String, Object> unsettingCluster(Map<String, Object> params){
		IGridData grid = getGridData();
		String startid = SystemUtil.getUUID();
		Map<String,String> hostInfo = null;
		String hostId = null;
		String hostName = null;
		String clusterId= null;
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			hostName = ResParamUtil.checkResId("主机编号",params.get("host.id"));
			hostId = (String)params.get("host.id");
			hostInfo = grid.getResInfo(hostId);
			//1、校验主机是否绑定虚拟机和是否存在虚拟机运行
			List<Map<String,String>> vmList = grid.searchRes("vm.hostid", hostId);
			// Any VM record on the host blocks the removal, whatever its state; unlike delete, VMs
			// are not detached.
			if(vmList!=null && vmList.size()>0){
				throw new SystemException("主机上有虚拟机运行，不能移出");
			}
			List<Map<String,String>> vmbindList = grid.searchRes("vm.host.bind", hostId);
			if(vmbindList!=null && vmbindList.size()>0){
				throw new SystemException("主机绑定了虚拟机，不能移出");
			}
			//2、校验主机是否在集群中
			clusterId = hostInfo.get("host.clusterid");
			// A null or blank host.clusterid means there is nothing to leave.
			if(clusterId==null||"".equals(clusterId.trim())){
				throw new SystemException("主机不在集群中");
			}
			//3、校验主机是否存在磁盘，超融合部署物理主机禁止从集群移出
			List<Map<String,String>> hostDiskList = grid.searchRes("disk.hostid", hostId);
			// A disk mounted at /var/lib/ceph/osd marks a hyper-converged storage host, and such a
			// host may not leave the cluster.
			for(Map<String,String> disk:hostDiskList){
				if("/var/lib/ceph/osd".equals(disk.get("disk.mount"))){
					throw new SystemException("超融合部署物理主机禁止从集群移出");
				}
			}
			//4、设置主机的clusterid为空
			trans.start();
			// Next, host.clusterid is blanked, the host's HA cache is set to disabled with an
			// empty storage path, and the old cluster's capacity is recomputed; clusterId still
			// holds the old cluster here.
			grid.setAttribute(hostId, "host.clusterid", "String", "");
			Map<String,String> clusterInfo = grid.getResInfo(clusterId);
			//5、设置主机缓存主机未纳管
			KeepAliveListener.setHostHAConfCache(hostId, "false", "false", "");
			//6、修改集群资源
			ClusterUpdate.updateMaxComputeRes(clusterId);
			SystemLogUtil.saveLog(params.get("handlers"), hostId,hostName,params.get("handlers_ip"),"从集群移出主机","实际参数："+params.toString(),"0","","");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("从集群移出主机异常",e);
			String errorInfo="";
			errorInfo=e.getMessage()==null?SystemUtil.getStackTrace(e):e.getMessage();
			
			SystemLogUtil.saveLog(params.get("handlers"), hostId,hostName,params.get("handlers_ip"),"从集群移出主机","实际参数："+params.toString(),"1",startid,errorInfo);
			
			throw new SystemException(e.getMessage());
		}
		Map<String,Object> resultMap = new HashMap<String,Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}
	
	/**
	 * Returns the storages linked to a host, each with "storage.online" taken from the cache flag
	 * hostId_storageId. A missing flag reads as "false".
	 */
	@Override
	public Map<String,Object> searchLinkStoreByhostId(String hostId){
		//获取grid服务
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		// The relation lookup runs outside the try block, so its failure is not logged here.
		List<Map<String,String>> linkStorageList = grid.searchResById1(hostId, "host_storage_mount");
		Map resMap = new HashMap<String,Object> ();
		try {
			ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());
			// One cache query with the pattern hostId_% returns a map keyed by the full cache id,
			// hostId_storageId, which the loop below looks up.
			Map<String,String> attrMap = gridCache.searchAttributeByIdLike(hostId+"_%", "host.storage.online");
			for(Map<String,String> storage : linkStorageList){
				String storageId = storage.get("storage.id");
				String storageOnline = attrMap.get(hostId+"_"+storageId);
				// Example: host h1 linked to s1 and s2, with the cache holding only h1_s1 =
				// "true", yields s1 online "true" and s2 online "false".
				storage.put("storage.online", storageOnline!=null?storageOnline:"false");
			}
			resMap.put("result",linkStorageList);
		} catch (Exception e) {
			logger.error("查询关联存储业务异常：",e);
			String errorInfo="";
			errorInfo=e.getMessage()==null?SystemUtil.getStackTrace(e):e.getMessage();
			SystemLogUtil.saveLog("","","","","查询主机关联存储","实际参数："+hostId.toString(),"1","",errorInfo);
			throw new SystemException(e.getMessage());
		}
		return resMap;
	}

	/**
	 * Detects shared storages that a host can reach and links the new ones. The first phase checks
	 * the host, saves a "2" log entry and runs the "checkHostStore" job over every non-local
	 * storage. The second phase, in its own transaction, relates each storage the job reported
	 * that is not yet linked, and returns those storages.
	 */
	@Override
	public Map<String, Object> checkNewStores(Map<String, Object> params) {
		IGridData grid = getGridData();
		Map<String,String> hostInfo = null;
		String hostId = null;
		String hostName = null;
		String startid = SystemUtil.getUUID();
		List<Map<String,String>> allStorageList = null;
		List<String> existStorageIdList = null;
		List<Map<String,String>> newStorageList = new ArrayList<Map<String,String>>();
		String logId = null;
		
		List<Map<String,String>> checkStorageList = new ArrayList<Map<String,String>>();
		try {
			hostName = ResParamUtil.checkResId("主机编号",params.get("host.id"));
			hostId = (String)params.get("host.id");
			hostInfo = grid.getResInfo(hostId);
			// The "2" entry is saved before the host state and session checks, so failures of
			// those checks also update it through handleExceptionAndSysLog.
			logId=SystemLogUtil.saveLog(params.get("handlers"), hostId,hostName,params.get("handlers_ip"),"检测主机存储","实际参数："+params.toString(),"2",startid,"");
			DataUtil.checkHostSessionAvailable(hostId);
			//0、初始化存储 判断物理主机状态
			if(!"1".equals(hostInfo.get("host.state"))){
				throw new SystemException("只有运行状态的主机才能检测存储");
			}
			// A null filter returns every storage record, and this full list is also the one
			// compared in the second phase.
			allStorageList = grid.searchResByType(null, "storage");
			for(Iterator<Map<String,String>> it = allStorageList.iterator();it.hasNext();){
				Map<String,String> storage = it.next();
				// LOCALFILE and LOCALBLOCK storages are left out of the list sent to the job.
				if("LOCALFILE".equals(storage.get("storage.type"))||"LOCALBLOCK".equals(storage.get("storage.type"))){
					continue;
				}
				checkStorageList.add(storage);
			}
			//1、发送job指令
			Map<String, Object> jobparams = new HashMap<String,Object>();
			jobparams.put("startid", startid);//流程编号
			jobparams.put("hostId", hostId);
			jobparams.put("storageList", checkStorageList);
			// The job is expected to return the ids of storages it found usable, under
			// "storageList".
			Map jobResult = JobRunUtil.executeJob("checkHostStore",jobparams);
			
			Object storrageListObj = jobResult.get("storageList");
			// A missing or non-List "storageList" leaves existStorageIdList null, and the second
			// phase then adds nothing.
			if(storrageListObj!=null && storrageListObj instanceof List){
				existStorageIdList = (List<String>)storrageListObj;
			}
		} catch (Exception e) {
			logger.error("检测主机存储业务层异常：",e);
			DataUtil.handleExceptionAndSysLog(e,logId);
		}
		// This phase runs whether or not the first phase reached the job.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			List<Map<String,String>> oldStoreList = grid.searchResById1(hostId, "host_storage_mount");
			//3、比对存储
			if(existStorageIdList!=null && allStorageList!=null && oldStoreList!=null){
				List<String> oldStorageIdList = new ArrayList<String>();
				for(Map<String,String> storage: oldStoreList){
					oldStorageIdList.add(storage.get("storage.id"));
				}
				for(Map<String,String> storage: allStorageList){
					String storageId = storage.get("storage.id");
					// Example: existing link s1, job reports s1 and s2, so only s2 is related and
					// returned.
					if(existStorageIdList.contains(storageId) && !oldStorageIdList.contains(storageId)){
						newStorageList.add(storage);
						grid.addRelation(hostId, storageId, "host_storage_mount");
					}
				}
			}
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("检测主机存储数据库操作异常：",e);
			DataUtil.handleExceptionAndSysLog(e,logId);
		}
		Map resultMap = new HashMap<String,Object>();
		resultMap.put("result", newStorageList);
		return resultMap;
	}

	/**
	 * Returns the health-check item catalogue from system codes. Type "onecheck" gives the
	 * host_one_check_item code list, which devcheckResult reads for its labels and rules; any
	 * other type gives the host_check_item code map.
	 */
	@Override
	public Map<String, Object> getEnvCheckItems(
			Map<String, Object> params) {
		ISysCode syscode = (ISysCode)Activator.getReferenceService(ISysCode.class.getName());
		try {
			Map resMap = new HashMap<String,Object> ();
			// Any other value of "type", including a missing one, selects the map form.
			if("onecheck".equals(params.get("type"))){
				List<Map> codeInfo = syscode.getSysCodeList("host_one_check_item");
				resMap.put("result",codeInfo);
			}else {
				Map<String,String> codeInfo = syscode.getSysCodeMap("host_check_item");
				resMap.put("result",codeInfo);
			}
			return resMap;
		} catch (Exception e) {
			logger.error("获取环境监测业务异常：",e);
			String errorInfo="";
			errorInfo=e.getMessage()==null?SystemUtil.getStackTrace(e):e.getMessage();
			SystemLogUtil.saveLog("","","","","获取环境监测业务异常","","1","",errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * Runs selected health checks on one running host. host.itemlist is a JSON array of item
	 * codes. Each code is matched to a host_check_item system code, whose REMARKS holds the shell
	 * command; the resulting code-to-command map is sent to the "phyHostEvncheck" job after a "2"
	 * log entry is saved.
	 */
	@Override
	public Map<String, Object> evncheck(Map<String, Object> params) {
		Map<String,String> dbHost =  null;
		Map<String,String> commonds = new HashMap<String,String>();
		IGridData grid = getGridData();
		try {
			ResParamUtil.checkResId("主机编号", params.get("host.id"));
			// An empty or missing item list is rejected before any host lookup.
			if(params.get("host.itemlist")==null||"".equals(params.get("host.itemlist"))){
				throw new SystemException("指标代码不能为空");
			}
			dbHost = grid.getResInfo(params.get("host.id").toString());
			if(!"1".equals(dbHost.get("host.state"))){
				throw new SystemException("主机不是运行状态");
			}
			DataUtil.checkHostSessionAvailable((String)params.get("host.id"));
			ISysCode syscode = (ISysCode)Activator.getReferenceService(ISysCode.class.getName());
			List<Map> dbsysCodes = syscode.getSysCodeList("host_check_item");
			// host.itemlist is parsed as a JSON array, so a value such as '["cpu","mem"]' yields
			// two codes.
			List<String> itemList = JSONArray.fromObject(params.get("host.itemlist"));
			// Codes with no matching system code are skipped silently. A matching code with no
			// REMARKS fails the whole request.
			for(String item : itemList){
				for(Map map:dbsysCodes){
					if(map.get("VALUE").equals(item)){
						if(map.get("REMARKS")==null){
							throw new SystemException("未到到指标代码的shell命令");
						}
						// The map goes from item code to command. Example: codes ["cpu","x"] where
						// only "cpu" exists give {cpu: <its REMARKS>}.
						commonds.put(map.get("VALUE").toString(), map.get("REMARKS").toString());
					}
				}
			}
			// An empty map means none of the requested codes matched.
			if(commonds.size()<1){
				throw new SystemException("指标代码参数有误");
			}
		} catch (Exception e) {
			logger.error("主机环境监测业务校验异常:",e);
			String errorInfo="";
			errorInfo=e.getMessage()==null?SystemUtil.getStackTrace(e):e.getMessage();
			SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"),dbHost==null?"":dbHost.get("host.name"),params.get("handlers_ip"),"主机环境监测","实际参数："+params.toString(),"1","",errorInfo);
			throw new SystemException(e.getMessage());
		}
		// The startid and the "2" entry are created only after validation succeeds; earlier
		// failures are logged with an empty startid.
		String startid = SystemUtil.getUUID();
        String sysLogId = SystemLogUtil.saveLog(params.get("handlers"),params.get("host.id"),dbHost.get("host.name"),params.get("handlers_ip"),
        		"主机环境监测", "实际参数："+params.toString(), "2", startid, "");
        try {
        	Map<String, Object> jobparams = new HashMap<String,Object>();
        	jobparams.put("hostId", dbHost.get("host.id"));//物理主机编号
        	jobparams.put("commonds", commonds);
	        Map<String, Object> jobargs = new HashMap<String,Object>();
	        jobargs.put("jobparams", jobparams);
	        jobargs.put("startid", startid);
	        // executeJob waits for the job. Its "commonds" value is returned as the result.
	        Map<String, Object> retjo = JobRunUtil.executeJob("phyHostEvncheck",jobargs);
	        Map<String, Object> resultMap = new HashMap<String, Object>();
	        resultMap.put("result", retjo.get("commonds"));
	        resultMap.put("startid", startid);
	        return resultMap;
		} catch (Exception e) {
			logger.error("主机环境监测", e);
			DataUtil.handleExceptionAndSysLog(e,sysLogId);
		}
		// Reached only when the job fails and handleExceptionAndSysLog returns instead of
		// throwing.
		return null;
	}

    /**
     * One-click inspection of every deployed host that is connected and not in maintenance.
     * Command maps are built per role from host_one_check_item sub-codes. Each host gets the union
     * of the maps that fit its roles, and all hosts are run through MultiHostDevCheck with a
     * 20-second timeout. devcheckResult turns the outputs into pass/fail rows.
     */
    @Override
    public Map<String, Object> devcheck(Map<String, Object> params) {
		IGlobalParameter global = (IGlobalParameter) Activator.getReferenceService(IGlobalParameter.class.getName());
    	Map<String,String>  controlCommondMap = new HashMap<String,String>();
    	Map<String,String>  dbCommondMap = new HashMap<String,String>();
    	Map<String,String>  computerNodeCommondMap = new HashMap<String,String>();
    	Map<String,String>  nfsCommondMap = new HashMap<String,String>();
    	Map<String,String>  sdnCommondMap = new HashMap<String,String>();
    	Map<String,String>  sdnComputerCommondMap = new HashMap<String,String>();
    	Map<String,Map<String,String>>  jobCommondMap  = new HashMap<String,Map<String,String>>();
    	// SDN checks apply only when neutron.model is set. The SDN node is then derived from
    	// keystone.url or from /etc/hosts and stored in params under "sdn.node".
    	String model=global.getProperty("neutron.model","");
    	if(!"".equals(model)){
    		String url = global.getProperty("keystone.url","");
    		String sdnValue = url.substring(0,url.indexOf(":"));
    		boolean isIp = IpUtil.isIP(sdnValue);
    		if( isIp ){
    			params.put("sdn.node", sdnValue);
    		}else{
    			try {
					// When that text is not an IP, the local /etc/hosts line containing "sdnctl"
					// is used; this command has a 2-second timeout.
					Map<String, Object> resultMap = RunCommandUtil.exec("cat /etc/hosts | grep sdnctl" ,2000);
					String info = (String) resultMap.get("stdout");
					String sdnNode = info.substring(0,info.indexOf("sdnctl")).trim();
					params.put("sdn.node", sdnNode);
				} catch (Exception e) {
					throw new SystemException("主机环境监测获取网络节点hosts文件出错");
				}
    		}
    	}	
		IGridData grid = getGridData();
    	List<Map<String,String>>  hostList = new ArrayList<Map<String,String>>();
    	try {
    		Map<String, String> searchHost = new HashMap<String, String>();
			// Only hosts with host.deploy.state "2" are inspected.
			searchHost.put("host.deploy.state", "2");
			hostList = grid.searchResByType(searchHost, "host");
			Iterator<Map<String,String>>iterator = hostList.iterator();
			while(iterator.hasNext()){
				Map<String, String> map = iterator.next();
				// An invalid host id in the list aborts the whole inspection, not just that host.
				ResParamUtil.checkResId("主机编号", map.get("host.id"));
				// iterator.remove drops hosts in maintenance and disconnected hosts while
				// iterating, without a ConcurrentModificationException.
				if("true".equals(map.get("host.ismending"))){
					iterator.remove();
					continue;
				}
				if (!MessageManager.checkSession(map.get("host.id"))) {
					iterator.remove();
					continue;
				}
			}
			ISysCode  syscode = (ISysCode) Activator.getReferenceService(ISysCode.class.getName());	        
			
	        // Each role has its own sub-code group. A code without REMARKS, meaning no command,
	        // fails the request.
	        List<Map> controlCodes = syscode.getSysCodeList("host_one_check_item", "control");
	        for(Map map : controlCodes){
	        	if(map.get("REMARKS") == null){
	        		throw new SystemException("未到到指标代码的shell命令");
	        	}
	        	controlCommondMap.put(map.get("VALUE").toString(), map.get("REMARKS").toString());
	        }
	        
	        List<Map> dbCodes = syscode.getSysCodeList("host_one_check_item", "db");
	        for(Map map : dbCodes){
	        	if(map.get("REMARKS") == null){
	        		throw new SystemException("未到到指标代码的shell命令");
	        	}
	        	dbCommondMap.put(map.get("VALUE").toString(), map.get("REMARKS").toString());
	        }
			
	        List<Map> nfsCodes = syscode.getSysCodeList("host_one_check_item", "nfs");
	        for(Map map : nfsCodes){
	        	if(map.get("REMARKS") == null){
	        		throw new SystemException("未到到指标代码的shell命令");
	        	}
	        	nfsCommondMap.put(map.get("VALUE").toString(), map.get("REMARKS").toString());
	        }
			
	        List<Map> computerNodeCodes = syscode.getSysCodeList("host_one_check_item", "computer");
	        for(Map map : computerNodeCodes){
	        	if(map.get("REMARKS") == null){
	        		throw new SystemException("未到到指标代码的shell命令");
	        	}
	        	computerNodeCommondMap.put(map.get("VALUE").toString(), map.get("REMARKS").toString());
	        }
			// The SDN command groups are loaded only when an SDN node was resolved above.
			if(params.containsKey("sdn.node")){
				List<Map> sdnCommondCodes = syscode.getSysCodeList("host_one_check_item", "sdn");
		        for(Map map : sdnCommondCodes){
		        	if(map.get("REMARKS") == null){
		        		throw new SystemException("未到到指标代码的shell命令");
		        	}
		        	sdnCommondMap.put(map.get("VALUE").toString(), map.get("REMARKS").toString());
		        }
		        
				List<Map> sdnComputerCommondCodes = syscode.getSysCodeList("host_one_check_item", "sdncomputer");
		        for(Map map : sdnComputerCommondCodes){
		        	if(map.get("REMARKS") == null){
		        		throw new SystemException("未到到指标代码的shell命令");
		        	}
		        	sdnComputerCommondMap.put(map.get("VALUE").toString(), map.get("REMARKS").toString());
		        }
			}
    	}catch (Exception e) {
    		logger.error("主机一键巡检业务校验异常:", e);
			String errorInfo = e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"),
					"主机", 
					"主机", 
					params.get("handlers_ip"), 
					"主机一键巡检", 
					"实际参数："+params.toString(), 
					"1", 
					"",
					errorInfo);
			throw new SystemException(e.getMessage());
    	}
    	try {
    		Iterator<Map<String, String>> iterator = hostList.iterator();
			while(iterator.hasNext()){
				// A fresh map per host. Later putAll calls overwrite earlier ones on the same item
				// code, so the order control, db, nfs, sdn, sdncomputer, computer decides which
				// command wins.
				Map<String, String> commondMap = new HashMap<String,String>();
				Map<String, String> map = iterator.next();
				String hostId = map.get("host.id");
				// Roles are read from whether the host record has the attribute, not from its
				// value.
				if (map.containsKey("host.managenode.state")){
					commondMap.putAll(controlCommondMap);
				}
				if(map.containsKey("host.dbnode.state")){
					commondMap.putAll(dbCommondMap);
				}
				
				if (map.containsKey("host.nfsnode.state")){
					commondMap.putAll(nfsCommondMap);
				}
				// Only the host whose host.register.address equals the SDN node gets the SDN node
				// checks. When an SDN node exists, every host gets the SDN compute checks.
				if(params.containsKey("sdn.node")){
					String ip = map.get("host.register.address");
					if(ip.equals(params.get("sdn.node"))){
						commondMap.putAll(sdnCommondMap);
					}                                      
					commondMap.putAll(sdnComputerCommondMap);
				}
				// Compute-node checks go to every remaining host and, being added last, override
				// same-named items.
				commondMap.putAll(computerNodeCommondMap);
				jobCommondMap.put(hostId, commondMap);
			}
    		MultiHostDevCheck multiHostDevCheck = new MultiHostDevCheck();
			// jobCommondMap maps host id to that host's item-to-command map. The third argument is
			// a timeout of 20000 ms.
			Map<String, Map<String, Object>> devCheck = multiHostDevCheck.multiHostDevCheck(params, jobCommondMap, 20000);
			Map<String, Object> resultMap = new HashMap<String, Object>();
			List<Map<String, Object>> devCheckList = devcheckResult(devCheck);	
			resultMap.put("result", devCheckList);
			return resultMap;
		} catch (Exception e) {
    		// A failure in this phase is logged but returns null, with no failure entry in the
    		// operation log.
    		logger.error("主机环境监测", e);
			return null;
		}
    }
    
    /**
     * Turns per-host check outputs into result rows. Item labels come from LABEL and pass rules
     * from DESCRIPTION in the onecheck catalogue. Each item a host reported becomes one row
     * holding the label, the host id, result 0 or 1 and, for 1, the error text.
     */
    public List<Map<String, Object>> devcheckResult(Map<String, Map<String, Object>> params){
    	Map<String, Object> itemsResultMap = new HashMap<String, Object>();
		itemsResultMap.put("type", "onecheck");
		// Reuses getEnvCheckItems with type "onecheck" to get the catalogue list.
		List<Map<String,Object>> onecheckList = (List<Map<String,Object>>) getEnvCheckItems(itemsResultMap).get("result");
		// A Map given to JSONArray.fromObject becomes a one-element array, so the outer loop runs
		// once, over a JSON object of hostId to outputs.
		List<Map<String,Object>>items = JSONArray.fromObject(params);
    	List<Map<String,Object>>dataList=new ArrayList<Map<String,Object>>();
    	Map<String,Object> checkMap=new HashMap<String,Object>();
    	Map<String,Object> decideMap=new HashMap<String,Object>();
    	// Both lookup maps are keyed by the catalogue VALUE, which is the item code used in the
    	// outputs.
    	for (Map<String, Object> map : onecheckList) {
    		String  mapKey = (String) map.get("VALUE");
    		String  mapName = (String) map.get("LABEL");
    		String  mapDecide = (String) map.get("DESCRIPTION");
			checkMap.put(mapKey, mapName);
			decideMap.put(mapKey, mapDecide);
		}
		for(Map<String,Object> item:items){
    		Set<Map.Entry<String, Object>> data = item.entrySet();
    		for (Map.Entry<String, Object> entry : data) {
    			String hostId = entry.getKey();
    			Object obj = entry.getValue();
    			// A host whose output is JSON null has no rows at all.
    			if(JSONNull.getInstance().equals(obj)){
    				continue;
    			}
    			Map<String,String> checkResultMap=(Map<String,String>) entry.getValue();	 
    			// Items that are in the catalogue but missing from a host's output produce no row.
    			for(String key :decideMap.keySet()){
    				if(checkResultMap.containsKey(key)){
    					String value=checkResultMap.get(key);
    					String decide=(String)decideMap.get(key);
    					String result = decideHost(hostId,value,decide);
    					// decideHost returns "hostId@status", so element 0 is the host id and
    					// element 1 the status text.
    					String[] checkInfoArr = result.split("@");
    					String serviceName=(String)checkMap.get(key);
    					Map<String,Object>  dataMap=new HashMap<String,Object>();
    					dataMap.put("checkItem",serviceName);
    					dataMap.put("hostId",checkInfoArr[0]);
    					// Any status containing "异常" (abnormal) becomes result 1, with the status
    					// text as errorInfo; anything else is 0.
    					if(checkInfoArr[1].indexOf("异常")>=0){
    						dataMap.put("result", 1);
    						dataMap.put("errorInfo", checkInfoArr[1]);
    					}else{
    						dataMap.put("result", 0);
    					}
    					dataList.add(dataMap);
    				}
    			}
    		 }
    	 }
    	return dataList;
    }
    
    /**
     * Judges a check output against comma-separated keywords: a keyword followed by "!"
     * must not appear in the output, any other keyword must appear.
     */
    public String decideHost(String hostId,String serviceValue,String decide){
    	// Every branch returns "hostId@正常" (normal) or "hostId@异常信息:" plus the full output.
    	String result = "";
    	// A rule containing a comma is a list of conditions, all of which must hold. Example: rule
    	// "active,failed!" on output "active (running)" is normal; on "failed" it is abnormal,
    	// because "active" is missing.
    	boolean cut= decide.indexOf(",")>=0;
    	if(cut){
    		String[] decides = decide.split(",");
    		for(int i =0 ;i < decides.length;i++ ){
    			String keyword = decides[i];
    			// "!" anywhere in a keyword makes it a must-not-appear condition, and the keyword
    			// is the text before the first "!"; "x!y" checks for "x".
    			boolean symbol = keyword.indexOf("!")>=0;
    			if(symbol){
    				// An empty text before "!" is contained in every output, so a rule of "!"
    				// always reports abnormal.
    				keyword = decides[i].substring(0, decides[i].indexOf("!"));
    				if(serviceValue.indexOf(keyword)>=0){
    					result = hostId + "@异常信息:" + serviceValue;
    					return 	result;
    				}
    			}else{	
    				if(serviceValue.indexOf(keyword)<0){
    					result = hostId + "@异常信息:" + serviceValue;
    					return 	result;
    				}
    			}
    		}
    		// The loop returns as soon as a condition fails, so result is still "" here and the
    		// host is reported normal.
    		if("".equals(result)){
				result = hostId + "@正常";
				return result;
			}else{
				return 	result;
			}
    	}else{
    		// A single rule works the same way: "running" on "is running" is normal, and "error!"
    		// on "error: x" is abnormal.
    		boolean symbol = decide.indexOf("!")>=0;
    		String  keyword = decide;
    		if(symbol){
    			keyword = decide.substring(0, decide.indexOf("!"));
    			if(serviceValue.indexOf(keyword)>=0){	
    				result = hostId + "@异常信息:"+serviceValue;
    				return 	result;
    			}else{
    				result = hostId + "@正常";
    				return 	result;
    			}
    		}else{	
    			if(serviceValue.indexOf(keyword)<0){
    				result = hostId + "@异常信息:"+serviceValue;
    				return 	result;
    			}else{
    				result = hostId + "@正常";
    				return 	result;
    			}
    		}
    	}
    }
    
	/**
	 * Moves every running VM off a host to other hosts of its cluster, one VM at a time. Stopped
	 * VMs are detached instead of migrated. VMs bound to this host and VMs with no suitable target
	 * are logged as failures and skipped. The overall entry is marked successful even if some
	 * migrations failed.
	 */
	@Override
	public Map<String, Object> migrateOutAllVm(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String hostId = (String) params.get("host.id");
		Map<String, String> hostInfo = null;
		try {
			ResParamUtil.checkResId("主机编号", hostId);
			hostInfo = grid.getResInfo(hostId);
			if(!"1".equals(hostInfo.get("host.state"))){
				throw new SystemException("主机不是运行状态");
			}
			String clusterId = hostInfo.get("host.clusterid");
			if(clusterId==null||"".equals(clusterId)){
				throw new SystemException("主机不在集群中,不能迁出虚拟机");
			}
			// The count includes this host, so at least two hosts in the cluster are needed.
			List<Map> hosts = grid.searchAttribute("host.clusterid", clusterId);
			if(hosts.size()<=1){
				throw new SystemException("集群中无其他主机可用于虚拟机迁出操作");
			}
		} catch (Exception e) {
			String errorInfo = e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostId, params.get("handlers_ip"), "迁出所有虚拟机","实际参数："+params.toString(), "1", "",errorInfo);
			logger.error("迁出所有虚拟机业务校验异常", e);
			throw new SystemException(e.getMessage());
		}
		// The "2" entry is saved with an empty startid. It is closed either by handleSysLogSuccess
		// or by handleExceptionAndSysLog.
		String logId = SystemLogUtil.saveLog(params.get("handlers"), hostId, hostId, params.get("handlers_ip"), "迁出所有虚拟机","实际参数："+params.toString(), "2", "",  "");
		try {
			// The VM list is taken once; VMs placed on the host after this point are not moved.
			List<Map<String,String>> runVmList = grid.searchRes("vm.hostid", hostId);
			int countMigrateVm=0;
			if( runVmList.size() > 0 ){					
				for(Map<String,String> vmInfo:runVmList){
						String bindHost = vmInfo.get("vm.host.bind");
						// A VM with state "0" is only detached from the host, by clearing
						// vm.hostid, and is not counted.
						if("0".equals(vmInfo.get("vm.state"))){
							grid.setAttribute(vmInfo.get("vm.id"),"vm.hostid","");
							continue;
						}
						// Every VM that is not stopped is counted, including bound VMs and VMs
						// with no target, so the count is not a count of successful moves.
						countMigrateVm++;
						// A VM with a non-empty vm.host.bind cannot move; a failure entry is saved
						// for it.
						if(bindHost!=null&&!"".equals(bindHost)){
	                        SystemLogUtil.saveLog(params.get("handlers"), vmInfo.get("vm.id"), vmInfo.get("vm.name"), params.get("handlers_ip"), "迁出所有虚拟机-跨主机迁移",
	                                "迁出所有虚拟机-虚拟机"+vmInfo.get("vm.id")+"已绑定主机,无法迁出", "1", "","虚拟机已绑定主机");
                            continue;
						}
						String hostTarget = null;
						// The target is the first candidate host that is not this host, from the
						// cluster hosts that have enough compute and can reach the VM's storage.
						List<String> targetHostIds = DataUtil.findHostListByComputeAndStorageRes(vmInfo, hostInfo.get("host.clusterid"), vmInfo.get("vm.storageid"));
						for(String targetHostId: targetHostIds){
							if(!hostId.equals(targetHostId)){
								hostTarget = targetHostId;
								break;
							}
						}
						// With no candidate, the VM stays where it is and only failure logs are
						// written.
						if(hostTarget==null){
							logger.error("迁出所有虚拟机-尝试将虚拟机"+vmInfo.get("vm.id")+"迁出,但无法找到符合条件的主机");
							SystemLogUtil.saveLog(params.get("handlers"), vmInfo.get("vm.id"), vmInfo.get("vm.name"), 
									params.get("handlers_ip"), "迁出所有虚拟机-跨主机迁移","迁出所有虚拟机-尝试将虚拟机"+vmInfo.get("vm.id")+"迁出,但无法找到符合条件的主机", "1", "","无法找到符合迁出条件的主机");
						}else{
							// The boolean result is not used, so a failed migration does not stop
							// the loop or change the overall outcome.
							vmMigrateForMigrateAll(vmInfo,hostTarget,(String)params.get("handlers"),(String) params.get("handlers_ip"));
						}
				}
				// Every VM on the host was stopped, so nothing needed migrating.
				if(countMigrateVm == 0){
					
					throw new SystemException("主机上没有运行的虚拟机");
				}
			}else{
				
				throw new SystemException("主机上没有虚拟机");
			}
			// Reached when at least one VM was not stopped; the entry is marked successful
			// whatever the individual results were.
			DataUtil.handleSysLogSuccess(logId);
		} catch (Exception e) {
			logger.error("迁出所有虚拟机业务层异常:",e);
			DataUtil.handleExceptionAndSysLog(e,logId);
		}
		
		return null;
	}
	
	/**
	 * Migrates one VM to targetHostId with the "vmMigrateOnHost" job, waiting up to 3600000 ms
	 * (one hour). It holds vm.optlock at 1 for the duration and writes its own "2" log entry. The
	 * entry is finished in finally, and the method returns false on failure.
	 */
	private boolean vmMigrateForMigrateAll(Map<String,String> vmInfo,String targetHostId,String handlers,String handlersIp){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String startId = SystemUtil.getUUID();
		// Each VM gets its own entry and startid, separate from the overall migrate-out entry.
		String logId = SystemLogUtil.saveLog(handlers, vmInfo.get("vm.id"), vmInfo.get("vm.name"), handlersIp, "迁出所有虚拟机-跨主机迁移",
				"将虚拟机"+vmInfo.get("vm.id")+"迁移至"+targetHostId, "2", startId, "");
		Map<String,Object> logparams = new HashMap<String,Object>();
		logparams.put("ID", logId);
		// The target's host.register.address is passed to the job as the destination address.
		Map<String, String> targetHostMap = grid.getResInfo(targetHostId);
		try {
			// The lock is set before the job and released to 0 in finally, whether the job
			// succeeds or fails.
			grid.setAttribute(vmInfo.get("vm.id"),"vm.optlock","Long","1");
			Map<String, String> vmStorageMap = grid.getResInfo(vmInfo.get("vm.storageid"));
			List<Map<String, String>> vdiskList = grid.searchRes("vdisk.vmid", vmInfo.get("vm.id"));
			
			Map<String,Object> jobparams = new HashMap<String,Object>();
			jobparams.put("targetHostId", targetHostId);
			jobparams.put("hostId", vmInfo.get("vm.hostid"));
			jobparams.put("vmId", vmInfo.get("vm.id"));
			jobparams.put("vmStorage", vmStorageMap);
			jobparams.put("vdiskList", vdiskList);
			jobparams.put("targetHostIp", targetHostMap.get("host.register.address"));
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startId);
			// The one-hour timeout bounds how long a single migration can hold the loop in
			// migrateOutAllVm.
			JobRunUtil.executeJob("vmMigrateOnHost", jobargs, 3600000);
			logparams.put("OPERATE_RESULT", "0");
		} catch (Exception e) {
			logger.error("迁出所有虚拟机-跨主机迁移异常:", e);
			String errorInfo = e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			// On failure the entry is updated here and again in finally with the same map, so it
			// ends up with "1" and the cause.
			logparams.put("OPERATE_RESULT", "1");
			logparams.put("FAILURE_CAUSE", errorInfo);
			SystemLogUtil.updateLog(logparams);
			return false;
		}finally{
			// On success this is the only update, recording OPERATE_RESULT "0".
			SystemLogUtil.updateLog(logparams);
			grid.setAttribute(vmInfo.get("vm.id"),"vm.optlock","Long","0");
		}
		return true;
	}


	/**
	 * 主机升级
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> upgrade(Map<String, Object> params) {
		// Upgrades a host's agent with the first installer package on record. The package must be
		// strictly newer than the host's current version, no job may be running or queued, and the
		// host must not already be upgrading. The queued "phyHostUpgrade" job is then given a log
		// entry written with result "3".
		String hostId = (String) params.get("hostId");
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> installerInfo = null;
		Map<String, String> hostInfo = null;
		try {
			// 检查资源编号
			ResParamUtil.checkResId("主机ID", hostId);
			// 从svcinstaller表中获取安装包信息
			IInstaller installer = (IInstaller) Activator.getReferenceService(IInstaller.class.getName());
			// An empty filter map lists every installer; element 0 of the result is the package
			// used.
			Map<String, Object> upInstaller = installer.searchInstaller(new HashMap<String, String>());
			List<Map<String, String>> resList = (List<Map<String, String>>) upInstaller.get("result");
			if (resList == null || resList.isEmpty()) {
				throw new SystemException("请先上传安装包文件");
			}
			// Which package is first depends on the order searchInstaller returns.
			installerInfo = resList.get(0);
			// hostInfo is read once here. Its host.upgrade.state is compared with "0" below, the
			// value this method sets while an upgrade is in progress.
			hostInfo = grid.getResInfo(hostId);
			// 检查当前主机的服务通道是否正常
			DataUtil.checkHostSessionAvailable(hostId);
			//升级之前先判断是否有任务在运行,如果有则不允许升级
			if (DataUtil.isJobRun(true)) {
				throw new SystemException("存在正在运行或排队中的任务,禁止进行升级操作");
			}
			//判断是否在升级中
			if ("0".equals(hostInfo.get("host.upgrade.state"))) {
				throw new SystemException("主机正在'升级中',不能重复操作");
			}
			//判断版本号是否一致
			String oldVersion = (String) grid.getAttibuteValue(hostId, "host.agent.version");
			// host.agent.version is required; without it the versions cannot be compared.
			if (oldVersion == null) {
				throw new SystemException(new StringBuilder("无法获取").append(hostId).append("节点的版本号").toString());
			}
			// Every 'V' is removed before comparing, so "V1.2.3" becomes "1.2.3".
			oldVersion = oldVersion.replace("V", "");
			String newVersion = installerInfo.get("svcinstaller.version").replace("V", "");
			// The split uses an escaped dot because split takes a regex.
			String[] oldVersions = oldVersion.split("\\.");
			String[] newVersions = newVersion.split("\\.");
			// Equal strings are rejected before the part-by-part comparison.
			if (oldVersion.equals(newVersion)) {
				throw new SystemException("安装包版本号与当前版本相同，不能升级!");
			}
			// Parts are compared left to right, over the current version's length. "1.2.3" to
			// "1.3.0" stops at 2 < 3 and is allowed; "1.4" to "1.3.9" finds 4 > 3 and is rejected.
			// A non-numeric part makes parseInt throw, which is reported as a validation failure.
			for (int i = 0; i < oldVersions.length; i++) {
				int oldVer = Integer.parseInt(oldVersions[i]);
				int newVer = Integer.parseInt(newVersions[i]);
				if (oldVer - newVer < 0) {
					break;
				}
				if (oldVer - newVer > 0) {
					throw new SystemException("安装包版本号比当前版本低，不能升级!");
				}
			}
		} catch (Exception e) {
			logger.error("主机升级业务校验异常:", e);
			// 日志返回值的赋值
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 保存error日志
			SystemLogUtil.saveLog(params.get("handlers"), params.get("hostId"), "", params.get("handlers_ip"), "主机升级",
					new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		// 保存日志
		String startid = SystemUtil.getUUID();
		// The entry uses the host id both as resource id and as name.
		String logId = SystemLogUtil.saveLog(params.get("handlers"), hostId, params.get("hostId"),
				params.get("handlers_ip"), "主机升级", new StringBuilder("实际参数：").append(params.toString()).toString(), "3",
				startid, "");

		// 异步调用JOB - phyHostUpgrade
		try {
			Map<String, Object> jobparams = new HashMap<String, Object>();
			jobparams.put("hostId", hostId);
			jobparams.put("installerFilename", installerInfo.get("svcinstaller.name"));

			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startid);
			JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
			// The state is set to "0" before the job is queued, so a second request during the
			// upgrade hits the check above.
			grid.setAttribute(hostId, "host.upgrade.state", "0");
			grid.setAttribute(hostId, "host.upgrade.version", installerInfo.get("svcinstaller.version"));
			// addJob receives the log id so that the job can finish the "3" entry.
			jobThread.addJob("phyHostUpgrade", jobargs, "主机升级", logId);
		} catch (Exception e) {
			logger.error("主机升级", e);
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put("startid", startid);
		// 成功返回值的赋值
		return resultMap;
	}

	/**
	 * Asks a host to add a firewall flow between a source VM's MACs and a target VM's MACs via the
	 * "setFirewall" job, waiting for it. Target "false" means no target VM and is sent as a MAC
	 * list of ["false"]. Otherwise the target must differ from the source and have at least one
	 * MAC. The source must have at least one non-empty MAC.
	 */
	@Override
	public Map<String, Object> savefirewall(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);

		// The host is not checked for state or session here, unlike deletefirewall and
		// getFirewalllist.
		String hostid = (String) params.get("host.id");
		// 源虚拟机
		String sourceVm = "";
		// 目标虚拟机
		String targetVm = "";
		// 协议类型
		String toolsType = (String) params.get("protoltype");
		// 源虚拟机mac地址
		List sourceVmMacList = new ArrayList();
		// 目标虚拟机mac地址
		List targetVmMacList = new ArrayList();

		try {

			// 源虚拟机
			sourceVm = (String) params.get("sourcevm.id");
			// A missing or empty source VM id is rejected first.
			if (sourceVm == null || "".equals(sourceVm)) {
				throw new SystemException("源虚拟机不能为空");
			}

			// 目标虚拟机
			targetVm = (String) params.get("targetvm.id");
			// 源虚拟机
			List<Map<String, String>> targetNetWorkList = grid.searchRes("vnic.vmid", sourceVm);

			// Any target value other than the string "false" is treated as a VM id.
			if (!"false".equals(targetVm)) {

				if (targetVm.equals(sourceVm)) {
					throw new SystemException("目标虚拟机不能和源虚拟机相同");
				}

				targetNetWorkList = grid.searchRes("vnic.vmid", targetVm);

				if (targetNetWorkList.isEmpty()) {
					throw new SystemException("目标虚拟机网卡为空，无法设置");
				}
				for (Map map : targetNetWorkList) {
					if (map.get("vnic.macaddress") != null && !"".equals(map.get("vnic.macaddress"))) {
						targetVmMacList.add(map.get("vnic.macaddress"));
					}
				}
				if (targetVmMacList.size() == 0) {
					throw new SystemException("目标虚拟机网卡mac为空，无法设置");
				}
			} else {
				// ["false"] is the marker the job receives when there is no target VM.
				targetVmMacList.add("false");
			}

			//源虚拟机
			List<Map<String, String>> sourceNetWorkList = grid.searchRes("vnic.vmid", sourceVm);

			// Source MACs are collected from the VM's vnic records, skipping null and empty
			// addresses.
			if (sourceNetWorkList == null || sourceNetWorkList.isEmpty()) {
				throw new SystemException("源虚拟机网卡为空，无法设置");
			}

			for (Map map : sourceNetWorkList) {
				if (map.get("vnic.macaddress") != null && !"".equals(map.get("vnic.macaddress"))) {
					sourceVmMacList.add(map.get("vnic.macaddress"));
				}
			}

			if (sourceVmMacList.size() == 0) {
				throw new SystemException("源虚拟机网卡mac为空，无法设置");
			}
		} catch (Exception e) {
			logger.error("保存防火墙策略业务校验异常:", e);
			// 日志返回值的赋值
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 保存error日志
			SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"), params.get("host.id"),
					params.get("handlers_ip"), "保存防火墙策略", new StringBuilder("实际参数：").append(params.toString()).toString(),
					"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		// 保存日志
		String startid = SystemUtil.getUUID();
		// This "2" entry is the one handleExceptionAndSysLog updates if the job fails.
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), params.get("hostid"), params.get("host.id"),
				params.get("handlers_ip"), "保存防火墙策略", new StringBuilder("实际参数：").append(params.toString()).toString(),
				"2", startid, "");

		try {
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("hostId", hostid);
			jobargs.put("sourceVmMacList", sourceVmMacList);
			jobargs.put("targetVmMacList", targetVmMacList);
			jobargs.put("toolsType", toolsType);
			jobargs.put("action", "add");
			// istargetVmNull carries the raw target value: a VM id, or "false" for no target.
			jobargs.put("istargetVmNull", targetVm);
			jobargs.put("startid", startid);
			JobRunUtil.executeJob("setFirewall", jobargs);

		} catch (Exception e) {
			logger.error("保存防火墙策略JOB异常", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		return null;

	}

	/**
	 * Removes a firewall flow from a running host through the same "setFirewall" job with action
	 * "delete". Here the no-target marker coming in is "无" (none). It becomes the MAC list
	 * ["false"] and istargetVmNull "false"; any real target gives "true".
	 */
	@Override
	public Map<String, Object> deletefirewall(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String hostid = (String) params.get("host.id");
		// 目标虚拟机
		String targetVm = "";
		// 协议类型
		String toolsType = (String) params.get("protoltype");
		// 源虚拟机mac地址
		List sourceVmMacList = new ArrayList();
		// 目标虚拟机mac地址
		List targetVmMacList = new ArrayList();

		try {
			// 检查主机是否运行
			Map<String, String> hostObj = grid.getResInfo(hostid);
			// host.state must be "1"; null or any other value is rejected.
			String state = hostObj.get("host.state");
			if (state == null || !"1".equals(state)) {
				throw new SystemException(new StringBuilder("主机： ").append(hostid).append("未运行").toString());
			}
			String sourceVmId = (String) params.get("sourcevm.id");
			List<Map<String, String>> sourcevmNetObj = grid.searchRes("vnic.vmid", sourceVmId);
			for (Map m : sourcevmNetObj) {
				if (m.get("vnic.macaddress") != null && !"".equals(m.get("vnic.macaddress"))) {
					sourceVmMacList.add(m.get("vnic.macaddress"));
				}
			}
			targetVm = (String) params.get("targetvm.id");
			// Only the exact text "无" means no target; any other value is looked up as a VM id.
			if ("无".equals(targetVm)) {
				targetVmMacList.add("false");
			} else {
				String targetVmId = targetVm;
				List<Map<String, String>> targetVmIdNetObj = grid.searchRes("vnic.vmid", targetVmId);
				for (Map m : targetVmIdNetObj) {
					if (m.get("vnic.macaddress") != null && !"".equals(m.get("vnic.macaddress"))) {
						targetVmMacList.add(m.get("vnic.macaddress"));
					}
				}
			}
		} catch (Exception e) {
			logger.error("删除防火墙策略业务校验异常:", e);
			// 日志返回值的赋值
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 保存error日志
			SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"), params.get("host.id"),
					params.get("handlers_ip"), "删除防火墙策略", new StringBuilder("实际参数：").append(params.toString()).toString(),
					"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		// 保存日志
		String startid = SystemUtil.getUUID();
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"), params.get("host.id"),
				params.get("handlers_ip"), "删除防火墙策略", new StringBuilder("实际参数：").append(params.toString()).toString(),
				"2", startid, "");

		try {
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("hostId", hostid);
			jobargs.put("sourceVmMacList", sourceVmMacList);
			jobargs.put("targetVmMacList", targetVmMacList);
			jobargs.put("toolsType", toolsType);
			jobargs.put("action", "delete");
			// The flag is derived from the marker, unlike savefirewall, which passes the target id
			// itself.
			jobargs.put("istargetVmNull", "无".equals(targetVm) ? "false" : "true");
			jobargs.put("startid", startid);
			JobRunUtil.executeJob("setFirewall", jobargs);

		} catch (Exception e) {
			logger.error("删除防火墙策略JOB异常", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		return null;
	}

	/**
	 * Reads a host's firewall flows with the "getFirewall" job and maps them back to VMs. Each
	 * flow's dl_src and dl_dst MACs are resolved through vnic records. Flows whose source MAC is
	 * unknown are dropped, and identical rows collapse in a HashSet.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getFirewalllist(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		Map<String, String> hostObj = null;
		Map<String, Object> rmap = new HashMap<String, Object>();
		// A set of HashMaps compares rows by content, so two flows with the same protocol, source
		// and target become one row.
		HashSet<Map<String, String>> rlist = new HashSet<Map<String, String>>();
		String hostId = "";
		try {
			// This method reads the host id from "hostid", while the other firewall methods use
			// "host.id".
			hostId = (String) params.get("hostid");
			hostObj = grid.getResInfo(hostId);
			String state = hostObj.get("host.state");
			if (state == null || !"1".equals(state)) {
				throw new SystemException(new StringBuilder("主机： ").append(hostId).append("未运行").toString());
			}
			// 检查当前主机的服务通道是否正常
			DataUtil.checkHostSessionAvailable(hostId);
		} catch (Exception e) {
			logger.error("获取防火墙策略列表业务校验异常:", e);
			// 日志返回值的赋值
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 保存error日志
			SystemLogUtil.saveLog(params.get("handlers"), params.get("hostid"), params.get("hostid"),
					params.get("handlers_ip"), "获取防火墙策略列表", new StringBuilder("实际参数：").append(params.toString()).toString(),
					"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		// 保存日志
		String startid = SystemUtil.getUUID();
		String sysLogId = SystemLogUtil.saveLog(params.get("handlers"), params.get("hostid"), params.get("hostid"),
				params.get("handlers_ip"), "获取防火墙策略列表", new StringBuilder("实际参数：").append(params.toString()).toString(),
				"2", startid, "");

		try {
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("hostId", hostId);
			jobargs.put("startid", startid);
			// The job returns "firewallList". Each entry has "protol", "dl_src" like
			// "dl_src=<mac>" and "dl_dst" like "dl_dst=<mac>", and the prefixes are stripped
			// below.
			Map<String, Object> map = JobRunUtil.executeJob("getFirewall", jobargs);
			Object res = map.get("firewallList");
			List<Map<String, String>> reslist = new ArrayList<Map<String, String>>();
			if (res != null) {
				reslist = (List<Map<String, String>>) res;
				// Rows are built only for entries whose source MAC belongs to a known vnic.
				for (Map<String, String> map1 : reslist) {
					Map<String, String> vmInfo = new HashMap<String, String>();
					// 协议
					String protol = map1.get("protol");
					// 源虚拟机mac地址
					String dl_src = map1.get("dl_src").replace("dl_src=", "");
					// 目标虚拟机mac地址
					String dl_dst = map1.get("dl_dst").replace("dl_dst=", "");
					List<Map<String, String>> sourcevmObj = grid.searchRes("vnic.macaddress", dl_src);
					// A flow whose source MAC matches no vnic is skipped.
					if (sourcevmObj.size() <= 0) {
						continue;
					}
					String sourceVmId = sourcevmObj.get(0).get("vnic.vmid");
					String sourceVmName = (String) grid.getAttibuteValue(sourceVmId, "vm.name");
					String targetVm = "无";
					String targetVmId = "无";
					// A dl_dst of "false", or one containing "nw_proto", means no target VM, and
					// target id and name stay "无".
					if (!"false".equals(dl_dst) && !dl_dst.contains("nw_proto")) {
						List<Map<String, String>> targetvmObj = grid.searchRes("vnic.macaddress", dl_dst);
						targetVmId = targetvmObj.get(0).get("vnic.vmid");
						targetVm = (String) grid.getAttibuteValue(targetVmId, "vm.name");
					}
					vmInfo.put("protoltype", protol);
					vmInfo.put("sourcevm.id", sourceVmId);
					vmInfo.put("sourcevm.name", sourceVmName);
					vmInfo.put("targetvm.id", targetVmId);
					vmInfo.put("targetvm.name", targetVm);
					// The result and startid are put in the map after the loop; if the job fails,
					// rmap is returned as it then stands.
					rlist.add(vmInfo);

				}
			}
			rmap.put("result", rlist);
			rmap.put("startid", startid);
		} catch (Exception e) {
			logger.error("获取防火墙策略JOB异常", e);
			DataUtil.handleExceptionAndSysLog(e, sysLogId);
		}
		return rmap;
	}

	/**
	 * 主机信息采集更新
	 * @param params 参数包括<br>
	 * 	host.id:主机资源编号<br>
	 */
	@Override
	public Map<String, Object> collectInfoAndupdate(Map<String, Object> params) {

		// 声明公用变量
		IGridData grid = getGridData();
		// Asks the host's agent for fresh hardware and system facts via a HOSTUPDATE_EVENT and
		// writes them with HostInfo.updateHostInfo. host.clusterid is then written back with the
		// value read before the update. The host must be running unless "host.isDeploy" is present
		// with any value.
		Map<String, String> hostInfo = null;
		String hostId = (String) params.get("host.id");
		String hostName = null;
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			// 检查主机编号
			hostName = ResParamUtil.checkResId("主机编号", params.get("host.id"));
			// This snapshot supplies the running-state check and the cluster id that is restored
			// after the update.
			hostInfo = grid.getResInfo(hostId);
			// 检查主机是否为运行状态
			if (!"1".equals(hostInfo.get("host.state")) && !params.containsKey("host.isDeploy")) {
				throw new SystemException("主机不是运行状态");
			}
			// 检查服务是否可用
			DataUtil.checkHostSessionAvailable(hostId);
			// 发送主机更新事件
			BaseEventObject eventObject = new BaseEventObject("HOSTUPDATE_EVENT", new HashMap<String, Object>());
			// The event targets the host id and is sent through the BaseEventUtil service.
			BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
			eventObject.setTargetID(hostId);
			Map<String, Object> retMap = eventUtilInstance.sendEvent(eventObject);
			Map<String, Object> retHostInfo = null;
			// Success requires RET "0" and a Map under MESSAGE; anything else counts as a
			// collection failure.
			if (retMap != null && "0".equals(retMap.get("RET")) && retMap.get("MESSAGE") != null
					&& (retMap.get("MESSAGE") instanceof Map)) {
				retHostInfo = (Map<String, Object>) retMap.get("MESSAGE");
			} else {
				throw new SystemException("采集主机信息失败");
			}
			// 启动事务
			trans.start();
			// 更新属性信息
			HostInfo.updateHostInfo(hostId, retHostInfo, hostInfo);
			// Writing back the cluster id read before the update means the collected data cannot
			// change the host's cluster.
			grid.setAttribute(hostId, "host.clusterid", "String", hostInfo.get("host.clusterid"));
			// 保存success日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"),
					"主机信息采集更新", new StringBuilder("实际参数：").append(params.toString()).toString(), "0", "", "");
			// 提交事务
			trans.commit();

		} catch (Exception e) {
			// 回滚事务
			trans.rollback();
			logger.error("主机信息采集更新业务校验:", e);
			// 日志返回值的赋值
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			// 保存error日志
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"),
					"主机信息采集更新", new StringBuilder("实际参数：").append(params.toString()).toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		// 成功返回值的赋值
		return null;
	}

	/**
	 * Builds one map of every host-storage pair's online state, keyed hostId_storageId. The value
	 * is the cache's ATTRVALUE, or "false" when the cache has no entry.
	 */
	@Override
	public Map<String, Object> searchHostStorageState(){
		Map<String, Object> resMap = new HashMap<String, Object>();
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		ICacheData cache =(ICacheData) Activator
				.getReferenceService(ICacheData.class.getName());
		Map<String,String>resultMap = new HashMap<String,String>();
		try {
			// An empty filter to the like search returns all host records.
			List<Map<String, String>> hosts = grid.searchResBylike(new HashMap<>(), "host");
			for (Map<String, String> host : hosts) {
				String hostId = host.get("host.id");
				// getRelationidById1 returns the ids of storages related to this host under
				// "host_storage_mount".
				List<String> hostStorages = grid.getRelationidById1(hostId, "host_storage_mount");
				for (String storageId : hostStorages) {
					Map<String, String> storageState = cache.getAttribute(hostId+"_"+storageId, "host.storage.online");
					// A non-empty cache entry supplies its ATTRVALUE; a null or empty entry reads
					// as "false".
					if(storageState!=null && storageState.size()>0){
						resultMap.put(hostId+"_"+storageId, storageState.get("ATTRVALUE")); 
					}else{
						resultMap.put(hostId+"_"+storageId, "false");
					}
				
				}
			}
			resMap.put("result", resultMap);
			return resMap;
		} catch (Exception e) {
			logger.error("查询资源池主机存储连接状态业务层异常:", e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog("", "", "", "", "查询资源池主机存储连接状态", "查询资源池主机存储连接状态",
					"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
	
	/**
	 * Searches network cards by optional filters: cluster, host, MAC, IP, netmask, type and online
	 * flag. The first phase validates the filters. The second phase runs an exact attribute search
	 * and, when a cluster is given, keeps only cards on that cluster's hosts.
	 */
	@Override
	public Map<String, Object> searchNetcard(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		Map<String, Object> resMap = new HashMap<String, Object>();
		String clusterId ="";
		String hostId ="";
		String mac ="";
		String ip ="";
		String netmask ="";
		String type="";
		String online="";
		List<String>hostIds=new ArrayList<String>();
		try {
			//判断集群编号
			if(params.containsKey("cluster.id")){
				// The host ids of the cluster are collected here and used both for the membership
				// check and for the final filter.
				ResParamUtil.checkResId("集群编号", params.get("cluster.id"));
				clusterId=params.get("cluster.id").toString();
				List<Map<String,String>>hosts=grid.searchRes("host.clusterid", clusterId);
				for (Map<String, String> host : hosts) {
					hostIds.add(host.get("host.id"));
				}
			}
			//判断主机编号
			if(params.containsKey("netcard.hostid")){
				hostId=params.get("netcard.hostid").toString();
			}
			//判断集群和主机是否有关系
			if(params.containsKey("cluster.id") &&params.containsKey("netcard.hostid") ){
				// A host filter that names a host outside the given cluster is rejected rather
				// than returning nothing.
				if(!hostIds.contains(hostId)){
					throw new SystemException("主机"+hostId+"不属于集群"+clusterId);
				}
			}
			//判断mac地址，以及是否有效
			if(params.containsKey("netcard.macaddress")){
				// The MAC must be six colon-separated pairs of upper-case hex digits, such as
				// "AA:BB:CC:00:11:22"; lower-case letters do not fit this pattern.
				String macreg="[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]:[0-9A-F][0-9A-F]"; 
				if(!ResParamUtil.isMatch(macreg, params.get("netcard.macaddress").toString())){
					throw new SystemException("MAC地址格式不正确");
				}
				mac=params.get("netcard.macaddress").toString();
			}
			//判断ip地址，以及是否有效
			if(params.containsKey("netcard.ipaddress")){
				// Four dot-separated decimal octets from 0 to 255. The same pattern is applied to
				// the netmask below.
				String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
				if(!ResParamUtil.isMatch(ipreg, params.get("netcard.ipaddress").toString())){
					throw new SystemException("IP地址格式不正确");
				}
				ip=params.get("netcard.ipaddress").toString();
				
			}
			//判断掩码是否有效
			if(params.containsKey("netcard.netmask")){
				String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
				if(!ResParamUtil.isMatch(ipreg, params.get("netcard.netmask").toString())){
					throw new SystemException("子网掩码地址格式不正确");
				}
				netmask=params.get("netcard.netmask").toString();
			}
			if(params.containsKey("netcard.type")){
				type=params.get("netcard.type").toString();
			}
			if(params.containsKey("netcard.online")){
				ResParamUtil.checkBooleanParam("是否在线", params.get("netcard.online"));
				online=params.get("netcard.online").toString();
			}		
			
		} catch (Exception e) {
			logger.error("查询物理网卡业务校验", e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "",
					params.get("handlers_ip"), "查询物理网卡","实际参数："+params.toString(),"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		try {
			// Only filters that received a non-empty value become search keys.
			Map<String, String> searchMap = new HashMap<String, String>();
			if(!"".equals(hostId))
				searchMap.put("netcard.hostid", hostId);
			if(!"".equals(ip))
				searchMap.put("netcard.ipaddress", ip);
			if(!"".equals(mac))
				searchMap.put("netcard.macaddress", mac);
			if(!"".equals(netmask))
				searchMap.put("netcard.netmask", netmask);
			if(!"".equals(type))
				searchMap.put("netcard.type", type);
			if(!"".equals(online))
				searchMap.put("netcard.online", online);
			//查询网卡
			List<Map<String, String>> netcards = grid.searchResByType(searchMap,"netcard");
			// The copy lets non-members be removed while the original list is iterated.
			List<Map<String, String>> resultNetcards= new ArrayList<Map<String, String>>(netcards);
			// When the cluster has no hosts, hostIds is empty and no cluster filtering is applied.
			if(hostIds.size()>0){
				// 只保留属于该集群主机的网卡
				for(Map<String, String> netcard : netcards){
					if(!hostIds.contains(netcard.get("netcard.hostid"))){
						resultNetcards.remove(netcard);
					}
				}
			}
			resMap.put("result", resultNetcards);
			return resMap;
		} catch (Exception e) {
			logger.error("查询物理网卡业务层异常:", e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "",
					params.get("handlers_ip"), "查询物理网卡","实际参数："+params.toString(),"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
	
	/**
	 * Adds hosts to be deployed, by IP. Nothing is added while the host firewall system code is
	 * "true". Every IP is validated; IPs already registered as host.register.address are set aside
	 * as ignored. The rest are added concurrently with a 25-second limit. The result map holds
	 * successHostIps, failHostIps and ignoreIps as returned.
	 */
	@Override
	public Map<String, Object> addDeployHost(Map<String, Object> params) {
		Map<String, Object> resMap = new HashMap<String, Object>();
		IGridData gd = (IGridData) Activator
				.getReferenceService(IGridData.class.getName());
		ISysCode sysCode = (ISysCode) Activator
				.getReferenceService(ISysCode.class.getName());
		Map<String, List<String>> hostips = new HashMap<String, List<String>>();
		List<String> ignoreIps = new ArrayList<String>();
		try {
			/** 检查系统变量表中是否开启主机防火墙功能，若已开启，则不能进行部署主机操作 */
			List<Map> codeList = sysCode.getSysCodeList("host_firewall_state");
			// Only the first code's VALUE under host_firewall_state is read; openHostFirewall and
			// closeHostFirewall change a firewall system code.
			if (codeList != null && codeList.size() > 0) {
				String firewallEnable = (String) codeList.get(0).get("VALUE");
				if ("true".equals(firewallEnable)) {
					throw new SystemException("平台已开启主机防火墙功能无法添加部署主机,请使用admin账号登录系统后在'系统管理'-'主机防火墙'菜单目录关闭主机防火墙功能后再添加部署主机");
				}
			}
			List<String> hostIpList = (List<String>) params
					.get("hostIpList");
			logger.info("开始添加主机,iplist=" + hostIpList);
			// The comparison is against every stored host.register.address value, by exact string.
			List<Map> existsIpList = gd
					.searchData(
							null,
							"select attrvalue from modelattribute where attrname='host.register.address'");
			List<String> existsIps = new ArrayList<String>();
			for (Map ipMap : existsIpList) {
				existsIps.add((String) ipMap.get("ATTRVALUE"));
			}
			List<String> addIps = new ArrayList<String>();
			// One malformed IP rejects the whole request before any host is added.
			for (String ipAddr : hostIpList) {
				String ipreg = "(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d{2}|[1-9]?\\d)){3}";
				ResParamUtil.checkNotNullParam("IP地址", ipAddr);
				if (!ResParamUtil.isMatch(ipreg, ipAddr)) {
					throw new SystemException("IP地址格式不正确");
				}
				// An already registered IP is not an error; it is reported under "ignoreIps".
				if (existsIps.contains(ipAddr)) {
					ignoreIps.add(ipAddr);
					continue;
				}
				addIps.add(ipAddr);
			}
			if (!addIps.isEmpty()) {
				logger.error("并发添加主机IPs(超时时间为25秒):" + addIps);
				// Only new IPs reach MultiIpAddDeployHost; its result map supplies successHostIps
				// and failHostIps.
				MultiIpAddDeployHost multiValue = new MultiIpAddDeployHost(addIps);
				long overTime = 25000;//超时时间默认为25秒
				hostips = multiValue.multiIpAdd(overTime);
			}
			// ignoreIps is added to the same map that is returned to the caller.
			if (!ignoreIps.isEmpty()) {
				logger.error("添加主机，被忽略的IPs:" + ignoreIps);
				hostips.put("ignoreIps", ignoreIps);
			}

			// failHostIps is null when no new IPs were attempted.
			List<String> failHostIps = hostips.get("failHostIps");
			// A failure entry is saved only when every new IP failed: 3 attempted and 3 failed
			// gives "1", while 1 failed out of 3 gives "0". Only in that success case are the
			// successful IPs passed to CephHostUtil.defaultAddCephHost.
			if (failHostIps == null || failHostIps.isEmpty()
					|| addIps.size() != failHostIps.size()) {
				//针对环境中全部都添加失败的情况才写失败日志，其它其他成功或有失败的都认为成功。
				CephHostUtil.defaultAddCephHost(hostips.get("successHostIps"));
				SystemLogUtil.saveLog(params.get("handlers"), "", "",
						params.get("handlers_ip"), "添加部署主机",
						"实际参数：" + params.toString(), "0", "", "");
			} else {
				SystemLogUtil.saveLog(params.get("handlers"), "", "",
						params.get("handlers_ip"), "添加部署主机",
						"实际参数：" + params.toString(), "1", "", "");
			}

		} catch (Exception e) {
			logger.error("添加部署主机:", e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "",
					params.get("handlers_ip"), "添加部署主机","实际参数："+params.toString(),"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		resMap.put("result", hostips);
		return resMap;
	}
	
	/**
	 * Edits a host's network card roles and bonds in one transaction. Operation "save" copies bond
	 * settings from a template host, writes each card's use type and validates the role counts,
	 * including distributed-storage requirements. It sets host.netconfig.state "1" when the roles
	 * present are sufficient. Any other operation binds or unbinds a pair of cards.
	 */
	@Override
	public Map<String,Object> configNetworkBind(Map<String,Object> params){
		Map<String,Object>resMap = new HashMap<String,Object>();
		IGridData grid = (IGridData)Activator.getReferenceService(IGridData.class.getName());
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			String hostId = (String)params.get("host.id");
			String hostTempleteId = (String)params.get("host.templete.id");
			List<Map<String,String>> netcardlist = grid.searchRes("netcard.hostid", hostId);
			List<Map<String,String>> netcardTempleteList = grid.searchRes("netcard.hostid", hostTempleteId);
		
			// Only the exact value "save" selects this branch; null or anything else goes to
			// bind/unbind.
			if(params.get("operate.type")!=null && "save".equals(params.get("operate.type"))){
				for(Map<String,String> netcard:netcardlist){
					grid.deleteAttribute(netcard.get("netcard.id"), "netcard.use.type");
					if(!hostId.equals(hostTempleteId)){
						grid.deleteAttribute(netcard.get("netcard.id"), "netcard.bind.interface");
						grid.deleteAttribute(netcard.get("netcard.id"), "netcard.bind.mode");
					}
					
				}
				// Bond settings are copied only when the template is a different host. A host used
				// as its own template keeps its bond attributes.
				if(!hostId.equals(hostTempleteId)){
					for(Map<String,String> netcardTemplete:netcardTempleteList){
						if(!netcardTemplete.containsKey("netcard.bind.mode")){
							continue;
						}
						String netcardTempleteId =netcardTemplete.get("netcard.id");
						// Card ids are matched across hosts by the suffix from the last '_':
						// template card "hostT_eth1" maps to "hostA_eth1".
						String netcardId=hostId+netcardTempleteId.substring(netcardTempleteId.lastIndexOf("_"));
						grid.setAttribute(netcardId, "netcard.bind.interface", "String", netcardTemplete.get("netcard.bind.interface"));
						grid.setAttribute(netcardId, "netcard.bind.mode", "String", netcardTemplete.get("netcard.bind.mode"));
					}
					
				}
				
				// netcard.use.type maps a card name to its roles, such as {eth0: "mgmt", eth1:
				// "vm"}. The card id is formed as hostId_name.
				Map<String,Object> netcard = (Map<String,Object>)params.get("netcard.use.type");
				String useString = "";
				int mgmtCount=0;
				int stgpubCount=0;
				for(Map.Entry<String,Object> entry:netcard.entrySet()){
					// Only the exact value "vm,stgpub" is rejected as putting business and storage
					// traffic on one card.
					if("vm,stgpub".equals(entry.getValue())){
						throw new SystemException("业务网和存储网不能设置在同一张网卡上。");
					}
					String netname = entry.getKey();
					// Cards whose id matches no card of this host are skipped, but their roles
					// still count below.
					String netId = hostId+"_"+netname;
					for(Map<String,String> net :netcardlist){
						if(net.get("netcard.id")!=null){
							if(netId.equals(net.get("netcard.id"))){
								grid.setAttribute(net.get("netcard.id"), "netcard.use.type","String", (String)entry.getValue());
								break;
							}
						}
					}
					// Counts cards, not occurrences: "mgmt" and "mgmt,vm" on two cards give
					// mgmtCount 2.
					if(((String)entry.getValue()).indexOf("mgmt")>-1){
						mgmtCount=mgmtCount+1;
					}
					if(((String)entry.getValue()).indexOf("stgpub")>-1){
						stgpubCount=stgpubCount+1;
					}
					useString = useString+ entry.getValue();
				}
				
				// One or two management cards are accepted; zero or three or more are rejected.
				if(mgmtCount ==1 || mgmtCount==2){
					
				}else{
					throw new SystemException("管理网配置不合法!");
				}
				
				// When HostInfo.checkMgmt reports true for "mgmt", exactly two management cards
				// are required.
				if(HostInfo.checkMgmt(hostId,"mgmt") ){
					if(mgmtCount !=2){
						throw new SystemException("管理网配置不合法!");
					}
					
				}
				// Every bonded card must have a use type, as judged by HostInfo.checkBind.
				if(!HostInfo.checkBind(hostId)){
					throw new SystemException("绑定网卡未配置用途!");
				}
				
				Map<String,String> hostMap = grid.getResInfo(hostId);
				// The distributed-storage settings come from the cluster with id
				// "default_cluster".
				Map<String, String> clusterInfo = grid.getResInfo("default_cluster");
				Map<String,String> cephInfo=grid.getResInfo(clusterInfo.get("cluster.cephcluster.id"));
				
				Boolean deployFlag = false;
				if(cephInfo!=null && cephInfo.size()>0){
					// Storage-network rules apply only when config.ceph is "true" and this host
					// has host.osd.state.
					if("true".equals(cephInfo.get("cephcluster.config.ceph")) && hostMap.containsKey("host.osd.state")){
						deployFlag = true;
						if(useString.indexOf("stgpub")>-1){
							
						}else{
							throw new SystemException("选择部署分布式存储时，必须配置存储网。");
						}
						// Same counting rule as management: one or two storage cards, or exactly
						// two when checkMgmt reports true for "stgpub".
						if(stgpubCount ==1 || stgpubCount==2){
							
						}else{
							throw new SystemException("存储网配置不合法!");
						}
						if(HostInfo.checkMgmt(hostId,"stgpub") ){
							if(stgpubCount !=2){
								throw new SystemException("存储网配置不合法!");
							}
							
						}
					}
				}
				// 网络环境旧模式不开启SDN功能可直接设置主机网络
        		if(params.containsKey("sdn.flag") && !"".equals(params.get("sdn.flag"))){
        			// With SDN, the state becomes "1" when useString contains "mgmt", "vm" and
        			// "ext"; the else-if alone is enough for that. Without SDN, "mgmt" and "vm"
        			// suffice. When the roles are insufficient, the state is left unchanged.
        			if(deployFlag &&  useString.indexOf("mgmt")>-1 &&  useString.indexOf("vm")>-1  && useString.indexOf("stgpub")>-1 &&  useString.indexOf("ext")>-1){
    					grid.setAttribute(hostId, "host.netconfig.state", "String", "1");
    				}
    				else if(useString.indexOf("mgmt")>-1 &&  useString.indexOf("vm")>-1 &&  useString.indexOf("ext")>-1){
    					grid.setAttribute(hostId, "host.netconfig.state", "String", "1");
    				}
        		}
        		else{	
					// useString is the concatenation of all role values, so this is a substring
					// test; for example "mgmtvmstgpub".
					if(deployFlag &&  useString.indexOf("mgmt")>-1 &&  useString.indexOf("vm")>-1  && useString.indexOf("stgpub")>-1){
						grid.setAttribute(hostId, "host.netconfig.state", "String", "1");
					}
					else if(useString.indexOf("mgmt")>-1 &&  useString.indexOf("vm")>-1){
						grid.setAttribute(hostId, "host.netconfig.state", "String", "1");
					}
        		}
				
				
			}else{
				// Binding and unbinding work on a pair of cards; any other list size is rejected.
				List<String> ids = (List<String>)params.get("netcard.id");
				if(ids==null || ids.size()==2){
					
				}else{
					throw new SystemException("绑定和解绑网卡设备数量必须为2个");
				}
				// The host's network status is reset before the bond attributes change.
				HostInfo.resetNetworkStatus(hostId);
				String bind_interface = (String)params.get("netcard.bind.interface");
				String mode = (String)params.get("netcard.bind.mode");
				// "bind" writes the interface and mode to both cards. Any other value removes the
				// bond attributes and the use type from both.
				if(params.get("operate.type")!=null && "bind".equals(params.get("operate.type"))){
					for(String id :ids){
						ResParamUtil.checkResId("网卡编号", id);
						grid.setAttribute(id, "netcard.bind.interface", "String", bind_interface);
						grid.setAttribute(id, "netcard.bind.mode", "String", mode);
					}
					
				}else{
					for(String id :ids){
						ResParamUtil.checkResId("网卡编号", id);
						grid.deleteAttribute(id, "netcard.bind.interface");
						grid.deleteAttribute(id, "netcard.bind.mode");
						grid.deleteAttribute(id, "netcard.use.type");
					}
				}
			}
			
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"),
					"配置网卡绑定信息", "实际参数："+params.toString(),"0", "", "");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("配置网卡绑定信息:",e);
			String errorInfo=e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"),
					"配置网卡绑定信息","实际参数："+params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		resMap.put("result", null);
		return resMap;
	}

    /**
     * Starts deployment on the given hosts. It validates network configuration, sessions and
     * hybrid-deployment parameters, prepares the distributed-storage parameters, then runs the
     * basic, storage and agent steps host by host, in that order. Any failure stops the remaining
     * hosts and sets every listed host still at host.deploy.state "1" to "3".
     */
    @Override
    public Map<String, Object> deployJob(Map<String, Object> params)
    {
        Map<String, Object> resMap = new HashMap<String, Object>();
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        List<String> hostids = (List<String>) params.get("host.ids");
        try
        {
            // All validation runs before any host is touched, so a validation failure deploys
            // nothing.
            HostInfo.checkHostNetconfig(params);
            DataUtil.checkHostSessionAvailable(hostids);
            HostInfo.checkHybirdDeployParams(hostids);
            HostInfo.cephDeployParamsInit(params);
            // Hosts are processed in list order. A failure on one host leaves later hosts
            // unstarted, while earlier hosts keep the steps already issued.
            for (String hostid : hostids)
            {

                HostInfo.deployBasic(hostid, params);
                HostInfo.deployCeph(hostid, params);
                HostInfo.deployAgent(hostid, params);
            }
        }
        catch (Exception e)
        {
            logger.error("部署服务运行异常:", e);
            // Only hosts whose state is "1" at this point are changed; other states are left as
            // they are.
            for (String host : hostids)
            {
                Map<String, String> map = grid.getResInfo(host);
                if ("1".equals(map.get("host.deploy.state")))
                {
                    grid.setAttribute(host, "host.deploy.state", "3");
                }
            }
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "下发部署任务", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        resMap.put("result", null);
        return resMap;
    }

    /**
     * Pages through host records using SQL it builds from the search map. Without a
     * host.deploy.state filter it lists hosts whose deploy state is not "2". Results are ordered
     * by name or, for "orderbyip", by numeric register address. Each id is expanded into its full
     * attribute map, given a connection flag and names, and the connection is closed in finally.
     */
    @Override
    public Map<String, Object> queryDeployHosts(Map<String, String> searchParams)
    {
        DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
        try
        {
            String startnum = searchParams.get("page.startnum");
            String everypagenum = searchParams.get("page.everypagenum");
            String searchOrderby = searchParams.get("search.orderby"); // --选填
            // The paging, handler and sort keys are removed from the caller's map, leaving only
            // attribute filters.
            searchParams.remove("page.startnum");
            searchParams.remove("page.everypagenum");
            searchParams.remove("handlers_ip");
            searchParams.remove("handlers");
            searchParams.remove("search.orderby");

            // Only "orderbyip" selects the address sort; any other value, or none, sorts by
            // host.name.
            if ("orderbyip".equals(searchOrderby))
            {
                searchOrderby = "host.register.address";
            }
            else
            {
                searchOrderby = "host.name";
            }

            // The query joins one subquery per filter onto modelattribute rows carrying the sort
            // attribute. The attribute name in conditionSql is always one of the two fixed strings
            // above.
            String sql = "select m.id from ";
            String conditionSql = "modelattribute m WHERE ATTRNAME= '" + searchOrderby + "' ";
            if ("host.name".equals(searchOrderby))
            {
                searchOrderby = "m.ATTRVALUE ASC";
            }
            else
            {
                searchOrderby = "INET_ATON(m.ATTRVALUE) ASC";
            }

            // 判断主机状态是否为已部署状态
            List<Object> sqlParamList = new ArrayList<Object>();
            boolean searchFlag = false;
            // A caller-supplied host.deploy.state stays in the map and becomes an ordinary like
            // filter below. Otherwise subquery s1 excludes deploy state "2", and the temporary key
            // is removed again.
            if (searchParams.containsKey("host.deploy.state"))
            {
                searchFlag = false;
            }
            else
            {
                searchParams.put("host.deploy.state", "2");
                searchFlag = true;
                sql += "(select id from modelattribute where attrname=? and attrvalue != ?) s1,";
                sqlParamList.add("host.deploy.state");
                sqlParamList.add("2");
                conditionSql += " and m.id=s1.id ";
            }

            // 是否需要删除这个部署状态属性
            if (searchFlag)
            {
                // Removing the key keeps the loop below from adding a second filter for the deploy
                // state.
                searchParams.remove("host.deploy.state");
            }

            // 开始以参数构造模糊查询条件
            HostInfo.checkIntegerParam("分页起始位置", startnum, 1, 1000000000);
            // The start must be from 1 to 1000000000 and the page size from 1 to 30.
            HostInfo.checkIntegerParam("每页数量", everypagenum, 1, 30);
            if (searchParams != null && !searchParams.isEmpty())
            {
                Iterator itr = searchParams.keySet().iterator();
                int i = 2;
                // Aliases start at s2, so they never clash with s1 when s1 is present.
                while (itr.hasNext())
                {
                    String key = (String) itr.next();
                    String value = searchParams.get(key);
                    // A blank value matches attrvalue '' exactly; anything else is passed through
                    // checkSqlParam and matched with like '%value%'. Parameters are appended in
                    // placeholder order.
                    if ("".equals(value.trim()))
                    {
                        sql += "(select id from modelattribute where attrname=? and attrvalue ='') s" + i + ",";
                        sqlParamList.add(key);
                    }
                    else
                    {
                        // The checked value is also the one wrapped in % for the like placeholder.
                        value = SystemUtil.checkSqlParam(value);
                        sql += "(select id from modelattribute where attrname=? and attrvalue like ?) s" + i + ",";
                        sqlParamList.add(key);
                        sqlParamList.add("%" + value + "%");
                    }
                    conditionSql += " and m.id=s" + i + ".id ";
                    i++;
                }
            }
            // Example: a filter {host.name: "web"} with no deploy-state filter gives subqueries s1
            // and s2, parameters [host.deploy.state, 2, host.name, %web%] and "order by
            // m.ATTRVALUE ASC". executePageQuery then receives start and start + page size, so 1
            // and 10 become 1 and 11.
            sql += conditionSql + " order by " + searchOrderby;

            // 查询
            Map pageMap = db.executePageQuery(sql, sqlParamList.toArray(), Integer.parseInt(startnum), (Integer.parseInt(startnum) + Integer.parseInt(everypagenum)));

            String count = (String) pageMap.get("count");
            List<Map> resIdMaplist = (List<Map>) pageMap.get("result");
            List<Map<String, String>> resIdList = new ArrayList<Map<String, String>>();

            List<Map> resultList = null;
            if (null != resIdMaplist && resIdMaplist.size() > 0)
            {
                for (Map map : resIdMaplist)
                {
                    String id = (String) map.get("ID");
                    // One attribute query runs per id on the page, with that single id bound to
                    // the placeholder.
                    String searchAttrSql = "select attr.* from modelelement m,modelattribute attr where m.id=attr.id and attr.id in(?)";
                    db.setSQL(searchAttrSql);
                    db.setString(1, id);
                    ResultSet rs = db.executeOnlineQuery();
                    List<Map> rsList = DataObjectHelper.convertMapWithList(rs);
                    // The rows become one map per element id, which are appended to the result.
                    resultList = HostInfo.transAttrsToObjectMapList(rsList);
                    for (Map map2 : resultList)
                    {
                        Map<String, String> map3 = new HashMap<String, String>();
                        map3 = map2;
                        resIdList.add(map3);
                    }
                }
            }
            else
            {
                resIdList = new ArrayList<Map<String, String>>();
            }

            // 在获取用户主机列表时，同时返回主机是否连接正常状态
            for (Map<String, String> host : resIdList)
            {
                // host.isconnected is the current session state as a string, "true" or "false".
                String hostId = host.get("host.id");
                host.put("host.isconnected", String.valueOf(MessageManager.checkSession(hostId)));
            }

            Map resMap = new HashMap();
            resMap.put("dataCount", count);
            resMap.put("result", DataUtil.addNametoResInfo(resIdList));
            return resMap;
        }
        finally
        {
            // The database access object is closed in finally; this method has no catch and no
            // failure log.
            if (db != null)
            {
                db.close();
            }
        }
    }

    /**
     * Reads hardware information from a running, connected host with the "getHostDevInfo" job,
     * passing the requested "type". Its "res" value is returned, and both outcomes are logged
     * under one startid.
     */
    @Override
    public Map<String, Object> querySystemInfo(final Map<String, Object> params)
    {
        String startid = SystemUtil.getUUID();
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        Map<String, Object> result = new HashMap<String, Object>();
        try
        {
            // hostId is required; host.state must then be "1", compared as a string.
            ResParamUtil.checkNotNullParam("目标主机", params.get("hostId"));
            // 主机状态是否为运行中
            if (!"1".equals(String.valueOf(grid.getAttibuteValue((String) params.get("hostId"), "host.state"))))
            {
                throw new SystemException("主机不是运行状态");
            }
            // 检查主机会话是否正常
            DataUtil.checkHostSessionAvailable((String) params.get("hostId"));

            Map<String, Object> jobparams = new HashMap<String, Object>();
            jobparams.put("hostId", params.get("hostId"));
            jobparams.put("type", params.get("type"));
            Map<String, Object> jobargs = new HashMap<String, Object>();
            jobargs.put("jobparams", jobparams);
            jobargs.put("startid", startid);
            // executeJob waits for the job; only its "res" entry is returned.
            Map<String, Object> systemInfo = JobRunUtil.executeJob("getHostDevInfo", jobargs);

            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), params.get("hostId"), "", params.get("handlers_ip"), "获取主机硬件信息", "实际参数：" + params.toString(), "0", startid, "");
            result.put("result", systemInfo.get("res"));
        }
        catch (Exception e)
        {
            logger.error("获取主机硬件信息job异常", e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), params.get("hostId"), "", params.get("handlers_ip"), "获取主机硬件信息", "实际参数：" + params.toString(), "1", startid, "");
            throw new SystemException(e.getMessage());
        }
        return result;
    }

    /**
     * Lists hosts for distributed storage. Any "host.useas" key returns the hosts pending OSD
     * addition, with or without paging keys. Otherwise both paging keys select the paged search,
     * and anything else the full search. Disk information is then added to the listed hosts.
     */
    @Override
    public Map<String, Object> searchFullCephHost(Map<String, Object> params)
    {
        Map<String, Object> resMap = new HashMap<String, Object>();
        try
        {
            // Both paging keys are needed for the paged search; with only one, the full search
            // runs.
            if (params.containsKey("page.startnum") && params.containsKey("page.everypagenum"))
            {
                // 分页去查
                if (params.containsKey("host.useas"))
                {
                    // 获取当前需要添加OSD的主机列表
                    List<Map<String, String>> osdHost = CephHostUtil.getOsdHost();
                    resMap.put("result", osdHost);
                    resMap.put("dataCount", osdHost.size());
                }
                else
                {
                    resMap = CephHostUtil.searchCephHostPage(params);
                }
            }
            else
            {
                if (params.containsKey("host.useas"))
                {
                    // 获取当前需要添加OSD的主机列表
                    List<Map<String, String>> osdHost = CephHostUtil.getOsdHost();
                    resMap.put("result", osdHost);
                    resMap.put("dataCount", osdHost.size());
                }
                else
                {
                    resMap = CephHostUtil.searchCephHost(params);
                }
            }
            // The disk enrichment uses the same "host.useas" test as the branch choice, passed on
            // as the flag.
            if (resMap != null)
            {
                // 为主机列表补充磁盘信息
                Boolean flag = params.containsKey("host.useas");
                // The host list under "result" is enriched by CephHostUtil.addDiskToHostList.
                CephHostUtil.addDiskToHostList((List) resMap.get("result"), flag);
            }
        }
        catch (Exception e)
        {
            logger.error("查询满足分布式存储的主机列表异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询满足分布式存储的主机列表", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        return resMap;
    }

    /**
     * Lists the disks of a host already added for distributed storage. With both paging keys the
     * disk ids go to CephHostUtil's paged search, whose result is returned directly. Otherwise the
     * full disk list and its size are returned.
     */
    @Override
    public Map<String, Object> searchDiskByCephHostId(Map<String, Object> params)
    {
        Map<String, Object> resMap = new HashMap<String, Object>();
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());

        try
        {
            ResParamUtil.checkResId("主机编号", params.get("host.id"));

            // Appending "" turns the id into a string for the lookup.
            Map<String, String> hostMap = grid.getResInfo(params.get("host.id") + "");
            // 检查主机是否已添加为分布式存储主机
            if (!hostMap.containsKey("host.osd.state"))
            {
                throw new SystemException("主机：" + params.get("host.id") + "还没有被添加成分布式存储主机");
            }

            // getFullDiskByHostId supplies both "diskIdList" for the paged search and "diskList"
            // for the full list.
            Map<String, Object> result = CephHostUtil.getFullDiskByHostId((String) params.get("host.id"));
            // The paged branch returns CephHostUtil's map as is, without dataCount being set here.
            if (params.containsKey("page.startnum") && params.containsKey("page.everypagenum"))
            {
                List<String> ids = (List<String>) result.get("diskIdList");
                // 按搜搜框查询磁盘列表
                return CephHostUtil.searchDiskByHostIdPage(params, ids);
            }
            List<Map<String, String>> diskList = (List<Map<String, String>>) result.get("diskList");
            resMap.put("dataCount", diskList.size());
            resMap.put("result", diskList);
        }
        catch (Exception e)
        {
            logger.error("根据分布式存储主机编号查询磁盘列表异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "根据分布式存储主机编号查询磁盘列表", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        return resMap;
    }

    /**
     * Adds hosts for distributed storage using the disk plan of "default_cluster". Each host's
     * disks are split into SSD and HDD by disk.isssd "true". Every plan branch, including the
     * fallback, sets disk.useas on the disks and host.osd.state "-1" on the host. All hosts are
     * handled in one transaction, and a failure on any host rolls back all of them.
     */
    @Override
    public Map<String, Object> addOsdHost(Map<String, Object> params)
    {

        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        Map<String, Object> resultMap = new HashMap<String, Object>();

        try
        {
            // 添加OSD主机
            List<String> hostList = (List<String>) params.get("hostList");
            // 获取当前磁盘规划配置
            Map<String, String> nowPlan = CephHostUtil.getConfigDiskPlan("default_cluster");
            // 事务处理
            ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
            // The inner catch rolls back and rethrows; the outer catch logs the failure.
            try
            {
                trans.start();
                // 遍历整理各个主机下的磁盘信息
                for (String hostId : hostList)
                {
                    ResParamUtil.checkResId("主机编号", hostId);
                    // 获取磁盘信息
                    Map<String, Object> resMap = CephHostUtil.getFullDiskByHostId(hostId);
                    // 磁盘信息
                    List<Map<String, String>> diskList = (List<Map<String, String>>) resMap.get("diskList");
                    // 将磁盘信息添加到ssdList，和hddList里面
                    List<Map> ssdList = new ArrayList<Map>();
                    List<Map> hddList = new ArrayList<Map>();
                    // minDiskSize is the smallest HDD size, starting from 10000, so HDDs all
                    // larger than 10000 leave it at 10000. SSD sizes are not considered.
                    float minDiskSize = 10000;
                    for (Map<String, String> diskMap : diskList)
                    {
                        // 磁盘容量
                        float diskSize = Float.parseFloat(diskMap.get("disk.size"));
                        // 判断是否固态盘
                        if ("true".equals(diskMap.get("disk.isssd")))
                        {
                            ssdList.add(diskMap);
                        }
                        else
                        {
                            hddList.add(diskMap);
                            // A non-numeric or missing disk.size makes parseFloat throw and rolls
                            // back every host in the request.
                            minDiskSize = diskSize < minDiskSize ? diskSize : minDiskSize;
                        }
                    }

                    // -----------------添加主机------------------//
                    // 存储策略判断磁盘是否满足磁盘规划
                    // 1、全数据盘符合
                    if ("0".equals(nowPlan.get("config.disk.plan")) && hddList.size() >= 1)
                    {
                        // 更新磁盘用作
                        for (Map<String, String> map : hddList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        // Plan "0" needs at least one HDD and marks the HDDs as data.
                        grid.setAttribute(hostId, "host.osd.state", "-1");
                    }
                    // 2、全缓存盘符合
                    else if ("1".equals(nowPlan.get("config.disk.plan")) && ssdList.size() >= 1)
                    {
                        // 更新磁盘用作
                        for (Map<String, String> map : hddList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "cache");
                        }
                        grid.setAttribute(hostId, "host.osd.state", "-1");
                    }
                    // 3、固态盘做缓存，硬盘做数据盘（缓存盘容量足够时）
                    else if ("2".equals(nowPlan.get("config.disk.plan")) && hddList.size() >= 1 && ssdList.size() >= 1
                            && CephHostUtil.checkCacheIsFullData(ssdList, hddList))
                    {
                        // 更新磁盘用作
                        for (Map<String, String> map : hddList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        for (Map<String, String> map : ssdList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "cache");
                        }
                        // Plan "2" needs at least one HDD, at least one SSD and
                        // CephHostUtil.checkCacheIsFullData. It marks HDDs data and SSDs cache,
                        // then stores a journal size derived from the smallest HDD.
                        grid.setAttribute(hostId, "host.osd.state", "-1");

                        // 获取缓存分区的大小
                        int singleHddNeedSsdSize = 0;
                        // The sizing is: up to 500 gives 5, up to 1000 gives 30, anything larger
                        // gives 100; a smallest HDD of 800 gives 30. configCephDisk uses the same
                        // thresholds.
                        if (minDiskSize <= 500)
                        {
                            singleHddNeedSsdSize = 5;
                        }
                        else if (minDiskSize <= 1000)
                        {
                            singleHddNeedSsdSize = 30;
                        }
                        else
                        {
                            singleHddNeedSsdSize = 100;
                        }
                        // 添加OSD主机时更新缓存盘大小
                        grid.setAttribute(hostId, "host.journal.size", singleHddNeedSsdSize);
                    }
                    // 4、盘都做数据盘
                    else if ("3".equals(nowPlan.get("config.disk.plan")) && (hddList.size() + ssdList.size()) >= 1)
                    {
                        // 更新磁盘用作
                        for (Map<String, String> map : hddList)
                        {
                            // Plan "3" needs at least one disk of either kind and marks them all
                            // data.
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        for (Map<String, String> map : ssdList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        grid.setAttribute(hostId, "host.osd.state", "-1");

                    }
                    else
                    {
                        // 更新磁盘用作
                        for (Map<String, String> map : hddList)
                        {
                            // Any other plan value, or a plan whose requirements are not met,
                            // falls through to marking every disk data.
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        for (Map<String, String> map : ssdList)
                        {
                            grid.setAttribute(map.get("disk.id"), "disk.useas", "data");
                        }
                        grid.setAttribute(hostId, "host.osd.state", "-1");
                    }
                }

                // 创建日志
                SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "添加OSD主机", "实际参数：" + params.toString(), "0", "", "");
                // One success entry is saved for all hosts in the request, before the commit.
                trans.commit();
            }
            catch (Exception e)
            {
                // A failure on any host undoes the writes for every host in this request.
                trans.rollback();
                throw new SystemException(e.getMessage());
            }
        }
        catch (Exception e)
        {
            logger.error("添加OSD主机异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "添加OSD主机", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        return resultMap;
    }

    /**
     * Removes a host from distributed storage by deleting host.osd.state, host.journal.size and
     * disk.useas on each of its disks, in one transaction. A host whose deploy state is "1" is
     * refused.
     */
    @Override
    public Map<String, Object> deleteOsdHost(Map<String, Object> params)
    {
        IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        String hostId = "";
        try
        {
            ResParamUtil.checkResId("主机编号", params.get("host.id"));
            hostId = (String) params.get("host.id");
            // The host record is read only for its host.deploy.state.
            Map<String, String> hostMap = grid.getResInfo(hostId);
            // 当前主机状态
            if ("1".equals(hostMap.get("host.deploy.state")))
            {
                throw new SystemException("主机：" + hostId + "正在部署中，不能删除。");
            }
            else
            {
                // 查询添加OSD添加的主机
                List<Map<String, String>> osdHostList = CephHostUtil.getOsdHost();
            }

            try
            {
                // The attribute deletions for the host and its disks share this transaction.
                trans.start();
                // 更新主机
                grid.deleteAttribute((String) params.get("host.id"), "host.osd.state");
                grid.deleteAttribute((String) params.get("host.id"), "host.journal.size");
                // 查询主机下的磁盘，更新磁盘：删除disk.useas
                List<Map<String, String>> diskList = grid.searchRes("disk.hostid", (String) params.get("host.id"));
                // Every disk of the host loses its disk.useas, whatever value it had.
                for (Map<String, String> diskMap : diskList)
                {
                    // 更新磁盘
                    grid.deleteAttribute(diskMap.get("disk.id"), "disk.useas");
                }
                // 创建日志
                SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "删除OSD主机", "实际参数：" + params.toString(), "0", "", "");
                trans.commit();
            }
            catch (Exception e)
            {
                // The inner failure is rolled back and wrapped, then logged by the outer catch.
                trans.rollback();
                throw new SystemException(e);
            }
        }
        catch (Exception e)
        {
            logger.error("删除OSD主机异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            // 创建日志
            SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "删除OSD主机", "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("host.id", hostId);
        return result;
    }

	/**
	 * Applies a caller-chosen disk layout to one host. diskList entries carry disk.id, disk.size
	 * and disk.useas ("data", "cache" or "nouse"). At least one data disk is required. When
	 * caching is enabled in the plan, cache disks are required and their capacity is checked; when
	 * it is disabled, cache disks are refused. The per-data-disk cache size is then stored on the
	 * host.
	 */
	@Override
	public Map<String, Object> configCephDisk(Map<String, Object> params) {
		String handlers = (String) params.get("handlers");
		String handlers_ip = (String) params.get("handlers_ip");
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String clusterId = "default_cluster";
		Map<String,Object> result=new HashMap<String,Object>();
		try {
			String hostId = (String) params.get("host.id");
			ResParamUtil.checkResId("主机编号", hostId);
			//获取主机信息以判断状态
			Map<String, String> hostMap = grid.getResInfo(hostId);
			// A host in deploy state "1" cannot have its disks changed.
			if ("1".equals(hostMap.get("host.deploy.state"))) {
				throw new SystemException("主机：" + hostId + "正在部署中，不能配置磁盘。");
			}
			List<Map> diskList = (List) params.get("diskList");
			List<String> ssdIdList = new ArrayList<String>();
			List<String> hddIdList = new ArrayList<String>();
			List<String> ssdDisk = new ArrayList<String>();
			float minDiskSize = 10000;
			// Every entry must have a valid id and a numeric size, including "nouse" entries.
			for (Map map : diskList) {
				String diskId = (String) map.get("disk.id");
				ResParamUtil.checkResId("磁盘编号", diskId);
				// A missing size becomes the text "null" and makes parseFloat throw.
				float diskSize = Float.parseFloat(map.get("disk.size") + "");
				if ("cache".equals(map.get("disk.useas"))) {
					ssdIdList.add(diskId);
					ssdDisk.add(map.get("disk.size") + "");
					continue;
				}
				if ("data".equals(map.get("disk.useas"))) {
					hddIdList.add(diskId);
					minDiskSize = diskSize < minDiskSize ? diskSize : minDiskSize;
				}
			}
			// With no data disk the layout is rejected before the plan is consulted.
			if (hddIdList.size() <= 0) {
				throw new SystemException("请选择数据磁盘。");
			}
			//每块数据盘所需的缓存空间，按最小的数据盘大小确定
			Long singelNeedSsdSize = 0L;
			// Same thresholds as addOsdHost, applied to the smallest data disk: data disks of 2000
			// and 900 give 900, and so 30.
			if (minDiskSize <= 500) {
				singelNeedSsdSize = 5L;
			} else if (minDiskSize <= 1000) {
				singelNeedSsdSize = 30L;
			} else {
				singelNeedSsdSize = 100L;
			}
			
			//判断能否配置
			Map<String, String> plan = CephHostUtil.getConfigDiskPlan(clusterId);
			// With caching enabled, the cache disks' sizes must cover singelNeedSsdSize for each
			// data disk (CephHostUtil.computeSsdFullHdd). The disk types must also suit the plan.
			if ("true".equals(plan.get("config.cache.enable"))) {
				if (ssdIdList.size() <= 0) {
					throw new SystemException("请选择缓存磁盘。");
				}
				CephHostUtil.computeSsdFullHdd(ssdDisk, singelNeedSsdSize, hddIdList.size(), "");
				CephHostUtil.checkDiskTypeCanConfigUseas(ssdIdList, null, plan.get("config.disk.plan"));
			} else {
				// With caching disabled, any cache disk is refused, and only the data disks are
				// checked against the plan.
				if (ssdIdList.size() >= 1) {
					throw new SystemException("为满足已有环境，不能配置缓存盘！");
				}
				CephHostUtil.checkDiskTypeCanConfigUseas(null, hddIdList, plan.get("config.disk.plan"));
			}
			ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
			try {
				trans.start();
				// "nouse" removes disk.useas; "data" and "cache" set it; any other value is left
				// unchanged.
				for (Map map : diskList) {
					String diskId = (String) map.get("disk.id");
					String useas = (String) map.get("disk.useas");
					if ("nouse".equals(useas)) {
						grid.deleteAttribute(diskId, "disk.useas");
						continue;
					}
					if ("data".equals(useas) || "cache".equals(useas)) {
						grid.setAttribute(diskId, "disk.useas", useas);
					}
				}
				// The journal size is stored as a string here; addOsdHost passes an int for the
				// same attribute.
				grid.setAttribute(hostId, "host.journal.size", singelNeedSsdSize + "");
				SystemLogUtil.saveLog(handlers, "", "", handlers_ip, "配置分布式存储磁盘", "实际参数：" + params.toString(), "0", "", "");
				trans.commit();
			} catch (Exception e) {
				trans.rollback();
				throw new SystemException(e);
			}
			
		 }catch (Exception e) {
			logger.error("配置CEPH存储磁盘业务异常：",e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(handlers, "", "", handlers_ip, "配置CEPH存储磁盘", "实际参数：" + params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
			return result;
	}

	
	public static void main(String[] args){
		float a = 1001;
		System.out.print(a <= 1000);
	}

	/**
	 * Pages through host-firewall whitelist rules. Source IP and target act as contains-filters.
	 * The type is fixed to "host_firewall" and both paging keys are required; dataCount is copied
	 * from the page's "count".
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> queryHostFirewallAclRules(Map<String,Object> params){
		getGridData();
		IAclRuleData aclrule = (IAclRuleData) Activator.getReferenceService(IAclRuleData.class.getName());
		Map<String, Object> resMap = new HashMap<>();
		try {
			
			Map<String, Object> searchParams = new HashMap<>();
			// The filters are wrapped in % on both sides, so "10.0" matches any address containing
			// that text.
			if (params.containsKey("aclrule.srcip")) {
				searchParams.put("aclrule.srcip", "%" + params.get("aclrule.srcip") + "%");
			}
			if (params.containsKey("aclrule.target")) {
				searchParams.put("aclrule.target", "%" + params.get("aclrule.target") + "%");
			}
			
			
			
			// Unlike queryHosts, this method has no unpaged mode; a missing key is an error.
			if (!params.containsKey("page.startnum") || !params.containsKey("page.everypagenum")) {
				throw new SystemException("分页参数不能为空");
			}
			// The start must be 0 to 1000 and the page size 0 to 30, using this class's
			// checkIntegerParam.
			int startnum = checkIntegerParam("分页起始位置", params.get("page.startnum"), 0, 1000);
			int everypagenum = checkIntegerParam("每页数量", params.get("page.everypagenum"), 0, 30);
			// The type is fixed after the filters, so callers cannot list other rule types here.
			searchParams.put("aclrule.type", "host_firewall");
			//查询分页列表
			Map page = aclrule.pageSearch(searchParams, startnum,everypagenum);
			
			resMap.putAll(page);
			resMap.put("dataCount", page.get("count"));
			
		} catch (Exception e) {
			logger.error("查询主机自定义规则业务层异常：",e);
			String errorInfo = e.getMessage() != null ?  e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询主机自定义规则", "实际参数："+params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		return resMap;
	}
	
	/**
	 * 1、判断规则不能存在
	 * 2、创建事件通知主机防火墙
	 * 3、保存规则数据
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String,Object> hostAddFirewallAclRule(Map<String,Object> params) {
		// The transaction below covers only the rule save. The host's firewall is changed by the
		// event before it starts.
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		IAclRuleData aclrule = (IAclRuleData) Activator.getReferenceService(IAclRuleData.class.getName());
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			if (!params.containsKey("aclrule.target")) {
				throw new SystemException("目标IP不能为空");
			}
			if (!params.containsKey("aclrule.srcip")) {
				throw new SystemException("允许的访问源IP不能为空");
			}
			
			if (!params.containsKey("aclrule.protocal")) {
				throw new SystemException("允许的协议不能为空");
			}
			String protocal = String.valueOf(params.get("aclrule.protocal"));
			
			// The protocol must be exactly "tcp", "udp" or "icmp", in lower case.
			if (!"tcp".equals(protocal) && !"udp".equals(protocal) && !"icmp".equals(protocal)) {
				throw new SystemException("协议只能为tcp,udp或icmp");
			}
			
			// icmp needs no port; tcp and udp need one from 0 to 65535.
			if (!params.containsKey("aclrule.vmport") && !"icmp".equals(protocal)) {
				throw new SystemException("允许的端口不能为空");
			}
			if(!"icmp".equals(protocal)) {
			checkIntegerParam("允许的端口", params.get("aclrule.vmport"), 0, 65535);
			}
			
			// This pattern requires the first octet to be 1 to 255, unlike the 0-to-255 pattern
			// used for netcards.
			String ipreg = "([1-9]|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])(\\.(\\d|[1-9]\\d|1\\d{2}|2[0-4]\\d|25[0-5])){3}";
			if (!ResParamUtil.isMatch(ipreg, String.valueOf(params.get("aclrule.srcip")))) {
				throw new SystemException("允许的访问源IP地址格式不正确");
			}
			String ip = String.valueOf(params.get("aclrule.target"));
			if (!ResParamUtil.isMatch(ipreg, ip)) {
				throw new SystemException("目标IP地址格式不正确");
			}
			// Any rule that search returns for the full parameter map counts as a duplicate.
			List<Map> rules = aclrule.search(params);
			if (rules != null && rules.size() > 0) {
				throw new SystemException("规则已存在");
			}
			///----------------2、通过事件的方式向主机发送命令，检查可用性----
			//获取主机信息，检查可用性
			String hostId = "";
			// When the target is this server's own listening IP, the host is found by register
			// address. Otherwise it is the owner of the first network card with that IP.
			if(ip.equals(ServerStart.serverLsnIp)){
				Map<String, String> host = grid.searchRes("host.register.address", ip).get(0);
				hostId = host.get("host.id");
			}else{
				// A target IP that belongs to no network card is rejected.
				List<Map<String,String>> netcard = grid.searchRes("netcard.ipaddress", ip);
				if(netcard == null || netcard.isEmpty()){
					throw new SystemException("配置的目标"+ip+"不存在");
				}
				Map<String, String> target = netcard.get(0);
				hostId = target.get("netcard.hostid");
			}
				//数据准备
			DataUtil.checkHostSessionAvailable(hostId);
			
			// The host receives action "add" and the caller's parameter map as they are.
			Map<String, Object> eventContent = new HashMap<String,Object>();
			eventContent.put("action", "add");
			eventContent.put("params", params);
			BaseEventObject eventObject = new BaseEventObject("SETHOSTFIREWALL_EVENT",eventContent);
			BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
			eventObject.setTargetID(hostId);
				
			// Success is "0" under "result"; the returned "message" becomes part of the error
			// text.
			Map<String, Object> retMap = eventUtilInstance.sendEvent(eventObject);
			//处理执行结果
			if(!"0".equals(retMap.get("result"))){
				throw new SystemException("添加白名单失败:"+(retMap.get("message")==null?"":String.valueOf(retMap.get("message"))));
			}
			
			//***********3、************保存规则数据***********
			trans.start();
			// The rule is stored with a new id, the resolved host id in aclrule.vmid, the creation
			// time and the fixed type.
			String uuid = SystemUtil.getUUID();
			params.put("aclrule.id", uuid);
			params.put("aclrule.vmid", hostId);
			params.put("aclrule.createtime", new Date());
			params.put("aclrule.type", "host_firewall");
			aclrule.saveAclRule(params);
		
			
			
			//---------数据维护完成，记录日志
			SystemLogUtil.saveLog(params.get("handlers"),params.get("hostId"),"",params.get("handlers_ip"), "添加主机防火墙白名单","实际参数："+params.toString(),"0","","");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("添加主机防火墙白名单业务校验异常",e);
			String errorInfo = e.getMessage() != null ?  e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", 
					params.get("host.id"), params.get("handlers_ip"), 
					"添加主机防火墙白名单", "实际参数："+params.toString(), "1","", errorInfo);
			throw new SystemException(e.getMessage());
		}
		return null;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public Map<String, Object> deleteHostAclRule(Map<String,Object> params) {
		IGridData referenceService = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		IAclRuleData aclrule = (IAclRuleData) Activator.getReferenceService(IAclRuleData.class.getName());
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		
		try {
			
			// Unlike the add path, the transaction starts before the checks, and the event is sent
			// while it is open.
			trans.start();
			if (!params.containsKey("aclrule.id")) {
				throw new SystemException("规则编号不能为空");
			}
			
			String aclRuleId = params.get("aclrule.id").toString();
			Map<String, Object> aclRule = aclrule.getAclRule(aclRuleId);
			
			// An empty map from getAclRule means the id is unknown.
			if(aclRule.isEmpty()){
				throw new SystemException("规则"+aclRuleId+"不存在");
			}
			
			Map<String, String> delParam = new HashMap<>();
			Map<String, Object> eventContent = new HashMap<String,Object>();
			
			// The host is told which rule to delete by the stored source IP, protocol and port.
			// The stored target is not sent.
			delParam.put("action", "delete");
			delParam.put("aclrule.srcip", String.valueOf(aclRule.get("ACLRULE_SRCIP")));
			delParam.put("aclrule.protocal", String.valueOf(aclRule.get("ACLRULE_PROTOCAL")));
			delParam.put("aclrule.vmport", String.valueOf(aclRule.get("ACLRULE_VMPORT")));
			
			eventContent.put("action", "delete");
			eventContent.put("params",delParam);
			
			// The host id comes from the rule's stored ACLRULE_VMID, the value that
			// hostAddFirewallAclRule saved as aclrule.vmid.
			String hostId = String.valueOf(aclRule.get("ACLRULE_VMID"));
			DataUtil.checkHostSessionAvailable(hostId);
			
			BaseEventObject eventObject = new BaseEventObject("SETHOSTFIREWALL_EVENT",eventContent);
			BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getReferenceService(BaseEventUtil.class.getName());
			eventObject.setTargetID(hostId);
			
			Map<String, Object> retMap = eventUtilInstance.sendEvent(eventObject);
			//处理执行结果
			if(!"0".equals(retMap.get("result"))){
				throw new SystemException("删除白名单失败:"+(retMap.get("message")==null?"":String.valueOf(retMap.get("message"))));
			}
			
			// The stored rule is deleted only after the host confirms with result "0".
			aclrule.deleteAclRule(params);
			
			
			//---------数据维护完成，记录日志
			SystemLogUtil.saveLog(params.get("handlers"),params.get("hostId"),"",params.get("handlers_ip"), "删除主机防火墙白名单","实际参数："+params.toString(),"0","","");
			trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("删除主机防火墙白名单业务异常",e);
			String errorInfo = e.getMessage() != null ?  e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", 
					params.get("host.id"), params.get("handlers_ip"), 
					"删除主机防火墙白名单", "实际参数："+params.toString(), "1","", errorInfo);
			throw new SystemException(e.getMessage());
		}
		return null;
	}


    /**
     * Turns on the host firewall on every host. It builds a control-IP allowlist from all netcard
     * addresses, merged into ranges, plus this server's listening IP and the database host. It
     * loads the stored host_firewall rules and sends "open" to hosts in batches of 100 with a
     * 30-second limit per batch. Finally it reports counts and sets the firewall system code to
     * "true".
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> openHostFirewall(Map<String, Object> params) {
        IGridData grid=(IGridData)Activator.getReferenceService(IGridData.class.getName());
        IAclRuleData aclRuleData = (IAclRuleData)Activator.getReferenceService(IAclRuleData.class.getName());
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        List<Map<String,String>> hostList = new ArrayList<Map<String,String>>();
        ISysCode sysCode = (ISysCode)Activator.getReferenceService(ISysCode.class.getName());
        List<Map> ips = new ArrayList<Map>();
        List<String> ctrIps = new ArrayList<String>();
        List<String> failHosts = new ArrayList<String>();
        Map<String, Object> resMap = new HashMap<String, Object>();
        try {
            trans.start();

            //一键开启主机防火墙，获取集群所有主机IP
            String sql="select * from modelattribute where ATTRNAME='netcard.ipaddress'"
                    + " ORDER BY INET_ATON(ATTRVALUE) ASC";
            // The SQL returns one row per netcard address, in ascending numeric order, which the
            // range merging below needs.
            List<Map> rslist = grid.searchData(new Object[0], sql);
            // Each row has its own id, so each becomes a one-entry map holding netcard.ipaddress.
            ips = this.transAttrsToObjectMapList(rslist);
            String ipaddress = "";
            String lastIp = "";
            String ipTemp = "";
            List<Integer> lastNum = new ArrayList<Integer>();
            //连续的IP合并为"起始IP-结束IP"区间
            for (Map map : ips) {
                List<Integer> ipNum = new ArrayList<Integer>();
                ipaddress = String.valueOf(map.get("netcard.ipaddress"));
                // Addresses whose first octet is 0 or less are skipped.
                if (Integer.valueOf(ipaddress.split("\\.")[0]) <= 0) {
                    continue;
                }
                // The first address opens a run and sets lastNum, without being compared.
                if (lastNum.isEmpty()) {
                    lastNum.add(Integer.valueOf(ipaddress.split("\\.")[0]));
                    lastNum.add(Integer.valueOf(ipaddress.split("\\.")[1]));
                    lastNum.add(Integer.valueOf(ipaddress.split("\\.")[2]));
                    lastNum.add(Integer.valueOf(ipaddress.split("\\.")[3]));
                    ipTemp = ipaddress;
                    continue;
                }
                ipNum.add(Integer.valueOf(ipaddress.split("\\.")[0]));
                ipNum.add(Integer.valueOf(ipaddress.split("\\.")[1]));
                ipNum.add(Integer.valueOf(ipaddress.split("\\.")[2]));
                ipNum.add(Integer.valueOf(ipaddress.split("\\.")[3]));
                // An address extends the run when its first three octets add up to the same sum as
                // the previous address's and its last octet is one higher.
                if (ipNum.get(0) + ipNum.get(1) + ipNum.get(2) ==
                         lastNum.get(0) + lastNum.get(1) + lastNum.get(2)
                        && (lastNum.get(3) + 1) ==  ipNum.get(3) 
                        ) {
                    ipTemp = ipTemp.contains("-") ? ipTemp : ipTemp + "-";
                } else {
                    // A run with a dash is closed with the last address seen; a single address is
                    // added as is.
                    ipTemp = ipTemp.contains("-") ? ipTemp  + lastIp : ipTemp;
                    ctrIps.add(ipTemp);
                    ipTemp = ipaddress;
                }
                lastIp = ipaddress;
                lastNum.clear();
                lastNum.add(Integer.valueOf(ipaddress.split("\\.")[0]));
                lastNum.add(Integer.valueOf(ipaddress.split("\\.")[1]));
                lastNum.add(Integer.valueOf(ipaddress.split("\\.")[2]));
                lastNum.add(Integer.valueOf(ipaddress.split("\\.")[3]));
            }
            // Closes the final run after the loop in the same way.
            ipTemp = ipTemp.contains("-") ? ipTemp  + lastIp : ipTemp;
            ctrIps.add(ipTemp);
            // This server's listening IP is always allowed.
            ctrIps.add(ServerStart.serverLsnIp);
            IGlobalParameter global=(IGlobalParameter)Activator.getReferenceService(IGlobalParameter.class.getName());
            String dbIp = global.getProperty("connection.properties", "db_conn_addr", "127.0.0.1");
            ctrIps.add(dbIp.contains(":") ? dbIp.split(":")[0] : dbIp);

            //hosts 对象 id

            List<Map<String, String>> hosts = grid.searchResByAttrname("host.id");
            // Counts hosts in the current batch; it is reset to 0 after each full batch of 100.
            int i = 0;
            //准备ACL规则
            Map<String, Object> searchParams = new HashMap<String, Object>();
            // The stored rules are fetched once and handed to every batch.
            searchParams.put("aclrule_type", "host_firewall");
            List<Map> rules = aclRuleData.search(searchParams);
            //每100台主机一批更新主机防火墙
            for (Map<String, String> host: hosts) {
                // Hosts are batched: 250 hosts run as 100, 100 and then the remaining 50 after the
                // loop.
                hostList.add(host);
                i++;
                // A full batch is sent, its failures collected and the list cleared for the next
                // batch.
                if (i == 100) {
                    Map<String, List<String>> resultMessage = new HashMap<String, List<String>>();
                    if (!hostList.isEmpty()) {
                        resultMessage = new MultiSetHostFirewall(hostList, ctrIps, "open", rules).multiHostAdd(30000L);
                        failHosts.addAll(resultMessage.get("failHosts"));
                    }
                    i = 0;
                    hostList.clear();
                }
            }
            // After the loop, hostList holds the last partial batch, or nothing when the host
            // count is a multiple of 100.
            if (!hostList.isEmpty()) {
                Map<String, List<String>> resultMessage = new HashMap<String, List<String>>();
                if (!hostList.isEmpty()) {
                    resultMessage = new MultiSetHostFirewall(hostList, ctrIps, "open", rules).multiHostAdd(30000L);
                    failHosts.addAll(resultMessage.get("failHosts"));
                }
            }
            Map<String, Object> result = new HashMap<String, Object>();
            // Fail or success is decided, and the counts in the message are taken, from failHosts
            // and the current size of hostList.
            if (null != failHosts && !failHosts.isEmpty() && hostList.size() == failHosts.size()) {
                SystemLogUtil.saveLog(params.get("handlers"), "",
                        "", params.get("handlers_ip"), "一键开启主机防火墙",
                        "实际参数："+params.toString(), "1", "", "");
                result.put("status", "fail");
                result.put("message", "一键开启主机防火墙失败");
            } else {
                SystemLogUtil.saveLog(params.get("handlers"), "",
                        "", params.get("handlers_ip"), "一键开启主机防火墙",
                        "实际参数："+params.toString(), "0", "", "");
                result.put("status", "success");
                result.put("message", "本次一键开启主机防火墙操作,成功"+(hostList.size()-failHosts.size())+
                        "台,失败"+failHosts.size()+"台");
            }
            //修改systemcode,修改为已使用
            sysCode.modifySysCode("28ce988ee9aa4ba4a261951b980726dd", "true");
            resMap.put("result", result);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("开启主机防火墙业务校验异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), "",
                    params.get("host.id"), params.get("handlers_ip"), "开启主机防火墙", "实际参数："+params.toString(),
                    "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        return resMap;
    }

    /**
     * Turns off the host firewall on every host in batches of 100, 30 seconds each, with no
     * allowlist and no rules. It reports counts the same way as openHostFirewall and sets the same
     * system code to "false".
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> closeHostFirewall(Map<String, Object> params){
        IGridData grid=(IGridData)Activator.getReferenceService(IGridData.class.getName());
        IAclRuleData referenceService = (IAclRuleData)Activator.getReferenceService(IAclRuleData.class.getName());
        ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
        List<Map<String,String>> hostList = new ArrayList<Map<String,String>>();
        ISysCode sysCode = (ISysCode)Activator.getReferenceService(ISysCode.class.getName());
        List<String> failHosts = new ArrayList<String>();
        Map<String, Object> resMap = new HashMap<String, Object>();
        try {
            trans.start();
            // Every record with a host.id attribute counts as a host.
            List<Map<String, String>> hosts = grid.searchResByAttrname("host.id");
            int i = 0;
            for (Map<String, String> host: hosts) {
                hostList.add(host);
                i++;
                // Same batching as openHostFirewall; the leftover batch is sent after the loop.
                if (i == 100) {
                    Map<String, List<String>> resultMessage = new HashMap<String, List<String>>();
                    if (!hostList.isEmpty()) {
                        resultMessage = new MultiSetHostFirewall(hostList, null, "close", null).multiHostAdd(30000L);
                        failHosts.addAll(resultMessage.get("failHosts"));
                    }
                    i = 0;
                    hostList.clear();
                }
            }
            if (!hostList.isEmpty()) {
                Map<String, List<String>> resultMessage = new HashMap<String, List<String>>();
                if (!hostList.isEmpty()) {
                    resultMessage = new MultiSetHostFirewall(hostList, null, "close", null).multiHostAdd(30000L);
                    failHosts.addAll(resultMessage.get("failHosts"));
                }
            }

            Map<String, Object> result = new HashMap<String, Object>();
            if (null != failHosts && !failHosts.isEmpty() && hostList.size() == failHosts.size()) {
                SystemLogUtil.saveLog(params.get("handlers"), "",
                        "", params.get("handlers_ip"), "一键关闭主机防火墙",
                        "实际参数："+params.toString(), "1", "", "");
                result.put("status", "fail");
                result.put("message", "一键关闭主机防火墙失败");
            } else {
                SystemLogUtil.saveLog(params.get("handlers"), "",
                        "", params.get("handlers_ip"), "一键关闭主机防火墙",
                        "实际参数："+params.toString(), "0", "", "");
                result.put("status", "success");
                result.put("message", "本次一键关闭主机防火墙操作,成功"+(hostList.size()-failHosts.size())+
                        "台,失败"+failHosts.size()+"台");
            }
            // openHostFirewall sets this same system code to "true".
            sysCode.modifySysCode("28ce988ee9aa4ba4a261951b980726dd", "false");
            resMap.put("result", result);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            logger.error("一键关闭主机防火墙业务校验异常", e);
            String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(params.get("handlers"), "",
                    params.get("host.id"), params.get("handlers_ip"), "一键关闭主机防火墙", "实际参数："+params.toString(),
                    "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        return resMap;
    }
    /**
     * 将按ID排列的属性行(ID, ATTRNAME, ATTRVALUE)合并为每个ID一个属性Map
     */
    private List transAttrsToObjectMapList(List<Map> list) {
        // Example rows (A,x,1), (A,y,2), (B,x,3) give [{x:1,y:2}, {x:3}]. Rows with the same ID
        // must be adjacent, or the ID is split into separate maps.
        List resList = new ArrayList();
        String crrentId=null;
        HashMap tempmap =new HashMap();
        for (Map map : list) {
            // The first row sets the current ID, so it is added to the first map.
            if(crrentId==null){
                crrentId=(String)map.get("ID");
            }
            // An ID change closes the current map and starts a new one with this row.
            if(!crrentId.equals(map.get("ID"))){
                resList.add(tempmap);
                tempmap=new HashMap();
                crrentId=(String)map.get("ID");
                tempmap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
            }else{
                tempmap.put(map.get("ATTRNAME"), map.get("ATTRVALUE"));
            }
        }
        // The last map is added after the loop; an empty input gives an empty list.
        if(tempmap!=null&&tempmap.size()>0&&list.size()>0){
            resList.add(tempmap);
        }
        return resList;
    }

    /**
     * Validates an integer parameter given as a String. It rejects null or blank values, anything
     * other than an optional sign followed by digits, and values below min or above max; for
     * example "31" with max 30 fails. It returns the parsed value.
     */
    private Integer checkIntegerParam(String paramName, Object paramValue, int min, int max) {
        // The value is cast to String for the blank check.
        if (paramValue == null || "".equals(((String)paramValue).trim())) {
            throw new SystemException("参数:"+paramName+",不能为空");
        }
        // The whole text must match, so "+5" and "-3" pass while "5a" and " 5" fail.
        boolean bool = this.isMatch("^[+-]?[0-9]+$",paramValue.toString());
        if (!bool){
            throw new SystemException("参数:"+paramName+",只能为 整数");
        }
        int minInt = min;
        // Digit strings beyond the int range make parseInt throw NumberFormatException instead of
        // producing a range message.
        if (minInt > Integer.parseInt(paramValue.toString())) {
            throw new SystemException("参数:" + paramName + ",不能小于"+min);
        }
        int maxInt = max;
        if (maxInt < Integer.parseInt(paramValue.toString())) {
            throw new SystemException("参数:" + paramName + ",不能大于"+max);
        }
        return Integer.valueOf(paramValue.toString());
    }

    /**
     * Compiles the pattern on every call and requires the whole input to match, since matches() is
     * used rather than find().
     */
    private boolean isMatch(String regex, String orginal){
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(orginal);
        return matcher.matches();
    }
}
