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

public class HostImpl implements IHost{
	private static final Logger logger = LoggerFactory.getLogger(HostImpl.class);
	private static String HOST_ID = "host.id";
	private static String STORAGE_ID = "storage.id";
	/**
	 * The address is pasted into an ipmitool command line, so it must be one token: no spaces or
	 * shell characters, and it cannot start with '-', '.', '_' or '%', so it is never read as an
	 * option.
	 */
	private static final Pattern IPMI_ADDR_PATTERN = Pattern.compile("[A-Za-z0-9:][A-Za-z0-9._:%\\-]*");
	static List<String> fullSearchFieldName = new ArrayList<String>();
	static{
		fullSearchFieldName.add("host.cpu.num");
		fullSearchFieldName.add("host.mem.size");
		fullSearchFieldName.add("host.register.address");
	}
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
			// checkResId returns the host name, which is used only for the operation log.
			hostName = ResParamUtil.checkResId("主机编号", params.get(HOST_ID));
			hostId = (String)params.get(HOST_ID);
			hostInfo = grid.getResInfo(hostId);
			ResParamUtil.checkResId("集群编号", params.get("host.clusterid"));
			clusterId = (String)params.get("host.clusterid");
			clusterInfo = grid.getResInfo(clusterId);
			// Only registered hosts, with host.authentication exactly "1", may be assigned a
			// cluster. This is checked before the transaction starts.
			if(!"1".equals(hostInfo.get("host.authentication"))){
				throw new SystemException("该主机未注册");
			}
			trans.start();
			// Extra checks run only when the host already belongs to a different cluster. A first
			// assignment, or reassigning to the same cluster, goes straight to the update.
			if(hostInfo.get("host.clusterid") != null && !("".equals(hostInfo.get("host.clusterid").toString().trim()))) {
				if(!clusterId.equals(hostInfo.get("host.clusterid"))) {
					//是否有超融合的存储盘，有则不能切集群
					List<Map<String,String>> hostDiskList = grid.searchRes("disk.hostid", hostId);
					for(Map<String,String> disk:hostDiskList) {
						// A disk mounted at the Ceph OSD path means the host serves hyperconverged
						// storage, which ties it to its current cluster.
						if("/var/lib/ceph/osd".equals(disk.get("disk.mount"))) {
							throw new SystemException("超融合部署物理主机禁止切换集群");
						}
					}
					List<Map<String,String>> vmList = grid.searchRes("vm.hostid", hostId);
					List<Map<String,String>> vmbindList = grid.searchRes("vm.host.bind", hostId);//绑定漂移的物理主机不能切集群
					if(vmbindList!=null && vmbindList.size()>0){
						throw new SystemException("主机在原集群上绑定了虚拟机，不能切换集群");
					}else {
						if(vmList!=null && vmList.size()>0) {
							for(Map<String,String> vmMap:vmList) {
								// VMs running on the host are moved to the new cluster along with
								// it, so their cluster id stays in step with their host.
								grid.setAttribute(vmMap.get("vm.id"), "vm.clusterid", "String", clusterId);
							}
						}
					}
				}
			}
			grid.setAttribute(hostId, "host.clusterid", "String", clusterId);
			String haFcStoragePath = "";
			String haFcStorageId = clusterInfo.get("cluster.ha.fcstorageid");
			String haEnable = clusterInfo.get("cluster.ha.enable");
			// When cluster HA is on, a host may join only if the cluster's HA fibre-channel
			// storage is online on it. The check is skipped when no such storage is configured.
			if(haEnable!=null && "true".equals(haEnable.toLowerCase())){
				if(haFcStorageId!=null && !"".equals(haFcStorageId)){
					ICacheData gridCache= (ICacheData)Activator.getReferenceService(ICacheData.class.getName());
					// The attribute is keyed by "<hostId>_<storageId>". A missing entry, a null
					// value or "false" all count as offline.
					Map attrMap = gridCache.getAttribute(hostId+"_"+haFcStorageId, "host.storage.online");
					if(attrMap == null || attrMap.get("ATTRVALUE") == null || "false".equals(attrMap.get("ATTRVALUE"))){
						throw new SystemException("集群已启用HA光纤存储,加入集群的主机必须挂载HA光迁存储,且存储在主机上在线!");
					}
				}
			}
			// The storage path is resolved whenever an HA storage id is set, even with HA off.
			// Otherwise an empty path goes into the keep-alive cache.
			if(haFcStorageId!=null && !"".equals(haFcStorageId)){
				Map<String,String> storageInfo = grid.getResInfo(haFcStorageId);
				haFcStoragePath = storageInfo.get("storage.location");
			}
			KeepAliveListener.setHostHAConfCache(hostId,clusterInfo.get("cluster.ha.enable"),clusterInfo.get("cluster.ha.rebootselfable"),haFcStoragePath);
			String defaultStarageId = clusterInfo.get("cluster.storage.defaultid");
			if(defaultStarageId!=null && !"".equals(defaultStarageId.trim())){
				grid.addRelation(hostId, defaultStarageId, "host_storage_mount");
			}
			// Cluster compute capacity is recomputed after the host has been attached.
			ClusterUpdate.updateMaxComputeRes(clusterId);
			
			SystemLogUtil.saveLog(params.get("handlers"), hostId, hostName, params.get("handlers_ip"), "主机设定集群", "实际参数："+params.toString(), "0", "", "");
			trans.commit();
			return null;
		} catch (Exception e) {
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
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		return grid;
	}
	/**
	 * 校验主机上是否有运行的虚拟机
	 * @param hostid
	 */
	private void validateHostWhetherContainRunningVm(String hostid){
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
		List<Map<String,String>> vms = getGridData().searchRes("vm.hostid", hostid);
		if(vms.size() > 0){
			for(Map vmi : vms){
				Object storage = vmi.get("vm.storageid");
				// The storage id is compared as an object, so it only matches when stored as a
				// String equal to storageid.
				if(storage != null && storage.equals(storageid))
					throw new SystemException("该主机上有运行的虚拟机创建在该存储!");
			}
		}
	}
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
			hostAuthenticationValidate(hostId,hostInfoMap);
			hostStopedValidate(hostId,hostInfoMap);
			// A null or empty IPMI address means the host cannot be powered on remotely.
			if("".equals(hostInfoMap.get("host.ipmiaddr")) || hostInfoMap.get("host.ipmiaddr") ==null){
				throw new SystemException("主机"+hostId+"不支持IPMI,无法远程启动");
			}
			if(!IPMI_ADDR_PATTERN.matcher(hostInfoMap.get("host.ipmiaddr")).matches()){
				throw new SystemException("主机"+hostId+"的IPMI地址格式不正确");
			}
		}catch (Exception e) {
			logger.error("启动物理机业务层异常:",e);
			String errorInfo = e.getMessage()!=null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), hostId, "", params.get("handlers_ip"), "启动物理机", "实际参数："+params.toString(), "1",startid, errorInfo);
			throw new SystemException(errorInfo);
		}
		// The success log is written before any IPMI call so its id can be updated to a failure
		// entry if power-on fails.
		logId=SystemLogUtil.saveLog(params.get("handlers"), hostId, hostInfoMap.get("host.name"), params.get("handlers_ip"), "启动物理机", "实际参数："+params.toString(), "0",startid, "");
		try {
			String ip = hostInfoMap.get("host.ipmiaddr");
			//通过IPMI查询电源状态，通信正常后再上电
			String CMD = "ipmitool -I lanplus -H "+ ip+" -U IPMI_USER -P IPMI_PASSWORD chassis power status" ;
			Map<String,Object> res=RunCommandUtil.exec(CMD,10*1000);
			if(!"0".equals(res.get("ret"))){
				throw new SystemException("获取主机状态失败:IPMI通信异常");
			}
			CMD = "ipmitool -I lanplus -H  "+ ip+" -U IPMI_USER -P IPMI_PASSWORD chassis power on" ;
			res=RunCommandUtil.exec(CMD,5*1000);
		} catch (Exception e) {
			logger.error("启动物理机业务层异常:",e);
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
	
	@Override
	public Map<String, Object> stop(Map<String, Object> params) {
		String hostId = (String)params.get(HOST_ID);
		String logId=null;
		String startid = SystemUtil.getUUID();
		Map<String,String> hostInfoMap = new HashMap<String, String>();
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String controller = "";
		try{
			InetAddress addr = InetAddress.getLocalHost();
			controller = addr.getHostName();
			// The controller host's id is compared with this JVM's local host name, so a node
			// cannot shut itself down. An empty host name skips the check.
			if((!"".equals(controller))&& controller.equals(hostId)){//禁止将控制节点的物理机停机
				throw new SystemException("不能停止当前管控节点!");
			}
			ResParamUtil.checkResId("主机ID", hostId);
			hostInfoMap = grid.getResInfo(hostId);
			// Any value for host.nfsnode.state, even an empty one, marks the host as the image
			// storage node and blocks the stop.
			if(hostInfoMap.get("host.nfsnode.state")!=null){
				throw new SystemException("不能停止当前镜像存储节点!");
			}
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
		// The stop is logged as successful before the shutdown job is queued. Later failures
		// update this entry through logId.
		logId = SystemLogUtil.saveLog(params.get("handlers"), hostId, hostInfoMap.get("host.name"), params.get("handlers_ip"), "停止物理机", "实际参数："+params.toString(), "0",startid, "");
		try{
			// Hashtable rejects null values, so hostId, the host map and startid must all be
			// non-null here.
			Map<String,Object> params2 = new Hashtable<String, Object>();
			params2.put("hostId", hostId);
			params2.put("host", hostInfoMap);
			params2.put("startid", startid);
			try{
				JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
				jobThread.addJob("phyHostShutdown", params2, "停止主机", logId);
			}catch (Exception e) {
				String errorInfo = e.getMessage();
				//任务超时不视为失败
				if(!"任务运行超时".equals(errorInfo)){
					throw new SystemException(errorInfo);
				}
			}
		}catch (Exception e) {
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
		// Only state "1" counts as online. A missing state also fails, and the message then covers
		// unregistered hosts too.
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
		// Start is allowed only from state "0". A missing or any other state is rejected.
		String state = hostInfoMap.get("host.state");
		if(state != null && "0".equals(state)){
			return;
		}
		throw new SystemException("主机： "+hostid+"没有停止！");		
	}


	@Override
	public Map<String, Object> restart(Map<String, Object> params) {
		String logId=null;
		String hostId = (String) params.get(HOST_ID);
		String startid = SystemUtil.getUUID();
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String controller = "";
		Map<String,String> hostInfoMap = grid.getResInfo(hostId);
		logId = SystemLogUtil.saveLog(params.get("handlers"), hostId, hostInfoMap.get("host.name"), params.get("handlers_ip"), "重启物理机", "实际参数："+params.toString(), "0",startid, "");
		try{
			ResParamUtil.checkResId("主机ID", hostId);
			InetAddress addr = InetAddress.getLocalHost();
			controller = addr.getHostName();
			// Same self-protection as stop: the node running this code cannot reboot itself.
			if((!"".equals(controller))&& controller.equals(hostId)){//禁止重启控制节点的物理机
				throw new SystemException("禁止重启充当控制节点的主机");
			}
			//校验主机是否通过认证
			hostAuthenticationValidate(hostId,hostInfoMap);
			//校验主机是否在线
			hostRunningValidate(hostId,hostInfoMap);
			//校验是否执行过会话初始化
			DataUtil.checkHostSessionAvailable(hostId);
			Map<String,Object> params2 = new Hashtable<String, Object>();
			params2.put("hostId", hostId);
			params2.put("host", hostInfoMap);
			params2.put("startid", startid);
			try{
				JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
				jobThread.addJob("phyHostReboot", params2, "重启主机", logId);
			}catch (Exception e) {
				String errorInfo = e.getMessage();
				//任务超时不视为失败
				if(!"任务运行超时".equals(errorInfo)){
					throw new SystemException(errorInfo);
				}
			}
		}catch (Exception e) {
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
		// The authentication flag is trimmed before comparison, so " 1 " passes.
		if(authenti!=null && "1".equals(authenti.trim())){
			return;
		}
		throw new SystemException("主机 "+hostid+" 没有通过认证!");
	}
	@Override
	public Map<String, Object> mending(Map<String, Object> params) {
		String hostId = (String) params.get("host.id");
		String hostName = null;
		String startid = SystemUtil.getUUID();
		try {
			IGridData grid = getGridData();
			hostName = ResParamUtil.checkResId("主机编号", hostId);
			// Maintenance mode is only a flag on the host. No VMs are checked or moved here.
			grid.setAttribute(hostId, "host.ismending", "Boolean", "true");
			SystemLogUtil.saveLog(params.get("handlers"), hostId,hostName, params.get("handlers_ip"), "主机进入运维模式", "实际参数："+params.toString(), "0", "", "");
		} catch (Exception e) {
			logger.error("进入运维模式业务层异常:",e);
			String errorInfo = e.getMessage()!=null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), hostId,hostName, params.get("handlers_ip"), "主机进入运维模式", "实际参数："+params.toString(), "1", "", errorInfo);
			throw new SystemException((null!=e.getMessage())?e.getMessage():e.getMessage());
			
		}
		// The startid is generated fresh and returned only to keep the same result shape as start,
		// stop and restart.
		Map<String,Object> resultMap = new HashMap<String, Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}

	
}
