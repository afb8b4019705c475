package com.cloud.resource.impl;

import com.cloud.resource.IVm;
import com.cloud.resource.impl.fun.IpInfoUtil;
import com.cloud.resource.impl.fun.VmClone;
import com.cloud.resource.impl.fun.VmCloneFromVdisk;
import com.cloud.resource.impl.fun.VmConnection;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.job.JobThreadUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.cloud.resource.util.SpringUtil;
import com.grid.gridinfo.IGridData;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each operation validates and logs failures before any work starts. It then queues or runs host
 * jobs, and returns their ids or results under "result".
 */
public class VmImpl implements IVm {
	private static final Logger logger = LoggerFactory.getLogger(VmImpl.class);
	
	@Override
	public Map<String, Object> clone(Map params) {
		// 参数检查
		List<Map<String, String>> dataList = new ArrayList<Map<String, String>>();
		try {
			VmClone.validateVmCloneParams(params);
		} catch (Exception e) {
			logger.error("克隆虚拟机业务校验异常",e);
			// A null exception message falls back to the stack trace, so the log always has some
			// error text.
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", params.get("vm.name"), params.get("handlers_ip"), "克隆虚拟机", "实际参数："+params.toString(),"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		IGridData grid = getGridData();
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
		int CloneNum = Integer.parseInt(params.get("vm.num").toString());
		Map<String, String> Sourcevm =grid.getResInfo(params.get("vm.source.vm").toString());
		Map<String, String> sourceVmStorage = null;
		// When a temporary cache storage is given, it stands in for the source VM's own storage.
		if(params.containsKey("tempcache.storageid")){
			sourceVmStorage = grid.getResInfo((String)params.get("tempcache.storageid"));
		}else{
			sourceVmStorage = grid.getResInfo(Sourcevm.get("vm.storageid"));
		}
		Map<String, String> newVmStorage = grid.getResInfo(params.get("vm.storageid").toString());
		String personable = Sourcevm.get("vm.personable");
		// Any value other than "true", including null, is stored as "false".
		if(!"true".equals(personable)) personable = "false";
		params.put("vm.personable", personable);
		params.put("vm.state",Sourcevm.get("vm.state"));
		params.put("sourcevm.id",Sourcevm.get("vm.id"));
		String logType = "";
		if("parent".equals(Sourcevm.get("vm.qemu.type"))){
			logType = "-快速";
		}
		List<Map> vnics = new ArrayList<Map>();
		if(params.containsKey("vnics")){
			vnics = (List)params.get("vnics");
		}
		// The prefixes are read once, before the loop, because each pass overwrites vm.name and
		// vm.os.hostname in params. Reading them inside the loop would stack the suffixes.
		String prefix_name=params.get("vm.name")+"";
		String prefix_osName=(String)params.get("vm.os.hostname");
		for(int i = 1; i <= CloneNum; i++){
			String newVmId = SystemUtil.getUUID();	 
			// A caller-supplied vm.id is used only for the first clone. Later passes ignore the id
			// written back at line 120 and take a fresh UUID.
			if(params.containsKey("vm.id") && i == 1){
				newVmId = (String)params.get("vm.id");
			}
			// A number is added only when several VMs are cloned. With CloneNum 3 and prefix "web"
			// the names are web1, web2 and web3; with CloneNum 1 the name stays "web".
			String newVmName = prefix_name+(CloneNum > 1?i:"");
			String newHostName = prefix_osName + (CloneNum > 1 && !"".equals(prefix_osName)?i:"");
			String logId = SystemLogUtil.saveLog(params.get("handlers"), newVmId, newVmName, params.get("handlers_ip"), "克隆虚拟机"+logType, "实际参数："+params.toString(), "3", "", "");
			try {				
				trans.start();
					// 如果要自动分配IP
					if(!vnics.isEmpty() && CloneNum>1 && "true".equals((String)params.get("vm.automatic.ip"))){
						List<Map> networkList = VmClone.automaticIps(vnics);
						params.put("vnics", networkList);
					}
					// 修改IP的状态
					if(params.containsKey("vnics")){
						List<Map> vnicsList = (List)params.get("vnics");
						for(Map vnic : vnicsList){
							if(vnic.containsKey("vnic.ipaddress")){
								IpInfoUtil.updateIp(String.valueOf(vnic.get("vnic.ipaddress")),"1");
							}
						}
					}
					List<String> hosts = new ArrayList<String>();
					// A source in state "1" is pinned to its current host, even if a host binding
					// was requested.
					if(("1").equals(Sourcevm.get("vm.state"))){
						hosts.add(Sourcevm.get("vm.hostid"));// 运行中的源虚拟机只能在其所在宿主机上克隆
					}else if(params.containsKey("vm.host.bind")){
						hosts.add((String)params.get("vm.host.bind"));
					}else{
						// The temporary cache storage takes the place of the source VM's storage
						// here as well, to match line 48.
						List<String> sourceHosts = DataUtil.findHostListByStorage(params.get("tempcache.storageid")!=null?(String)params.get("tempcache.storageid"):Sourcevm.get("vm.storageid"));
						List<String> targetHosts = DataUtil.findHostListByStorage((String)params.get("vm.storageid"));
						// retainAll changes sourceHosts in place, leaving only the hosts that can
						// reach both the source storage and the target storage.
						sourceHosts.retainAll(targetHosts);
						if(sourceHosts.size()==0){
							String sStoreType = sourceVmStorage.get("storage.type");
							if("LOCALBLOCK".equals(sStoreType) || "LOCALFILE".equals(sStoreType)){
								throw new SystemException("物理机本地存储上的模板/虚拟机只能克隆到本机所在的存储上。你可以选择将模板移动到镜像存储，这样就可以克隆虚拟机到任意节点的存储上了。");
							}else{
								throw new SystemException("未找到能同时访问克隆源(模板/虚拟机)和目标存储的物理主机,请检查存储主机关系及在线情况!");
							}
						}else{
							// For a parent source only the first common host is passed to the job.
							// Otherwise every common host is a candidate.
							if("parent".equals(Sourcevm.get("vm.qemu.type"))){
								hosts.add(sourceHosts.get(0));
							}else{
								hosts = sourceHosts;
							}
						}
					}
					
					params.put("vm.name", newVmName);
					params.put("vm.os.hostname", newHostName);
					params.put("vm.id", newVmId);
					List vdiskParams = VmClone.cloneGridData(Sourcevm, sourceVmStorage, newVmStorage, params);				
					grid.setAttribute(params.get("vm.source.vm").toString(),"vm.optlock", "Long", 11+"");// 11=虚拟机克隆：正在做为克隆源				
					grid.setAttribute(newVmId,"vm.optlock", "Long", 13+"");// 13=虚拟机克隆：正在克隆成新的虚拟机
					/**
					 * job参数
					 */
					Map<String,Object> jobParams = new HashMap<String, Object>();
					/**
					 * 模板是否存在于共享块设备上，如果是则job内重新扫描更改为激活状态；
					 */
					String sourceVmStorageIsNeedVgAsyc = "forbidden";
					// The source location is handed to the job only when it differs from the
					// target. A rescan is requested only if the source is also block storage.
					if(!sourceVmStorage.get("storage.location").equals(newVmStorage.get("storage.location"))){//模板所在存储与虚拟机不同
						jobParams.put("sourceVm.storage.location", sourceVmStorage.get("storage.location"));//模板存储路径
						if("block".equals(sourceVmStorage.get("storage.file.type"))){
							sourceVmStorageIsNeedVgAsyc = "need";
						}
					}
					jobParams.put("sourceVmStorageIsNeedVgAsyc", sourceVmStorageIsNeedVgAsyc);//是否需要重新扫描

					jobParams.put("host_list", hosts);
					jobParams.put("clone_jobargs", params);
					jobParams.put("storageId", newVmStorage.get("storage.id"));//新虚拟机存储
					jobParams.put("storage.location", newVmStorage.get("storage.location"));//新虚拟机存储路径
					jobParams.put("storage.file.type", newVmStorage.get("storage.file.type"));//新虚拟机存储文件类型
					jobParams.put("target.storage.type", newVmStorage.get("storage.type"));
					jobParams.put("source.storage.type", sourceVmStorage.get("storage.type"));
					jobParams.put("vdisk_jobargs", vdiskParams);
					String startid = "";
					// A stopped source (state "0") takes the offline clone job. Any other state
					// takes the regular clone job.
					if("0".equals(Sourcevm.get("vm.state"))){
						startid = jobThread.addJob("vmOffLineClone", jobParams, "克隆虚拟机"+logType,logId);						
					}else{
						startid = jobThread.addJob("vmClone", jobParams, "克隆虚拟机"+logType,logId);
					}
					// The job id gets a trailing comma except on the last pass. The ids for three
					// clones read "a,", "b," and "c".
					startid += (i!=CloneNum)?",":"";
					Map<String, String> cloneJobData = new HashMap<String, String>();
					cloneJobData.put("vm.id",newVmId);
					cloneJobData.put("vm.name",newVmName);
					cloneJobData.put("jobstartid", startid);
					dataList.add(cloneJobData);
					trans.commit();
			} catch (Exception e) {
				trans.rollback();
				logger.error("克隆虚拟机业务层异常:", e);
				DataUtil.handleExceptionAndSysLog(e,logId);
			}
		}
		Map<String,Object> resultMap = new HashMap<String, Object>();
		resultMap.put("result",dataList);
		// Each entry holds vm.id, vm.name and jobstartid for one clone that was queued.
		return resultMap;
	}


	@Override
	public Map<String, Object> clonevmFromVdisk(Map params) {
		Map<String, String> cloneJobData = new HashMap<String, String>();
		try {
			VmCloneFromVdisk.validateVmCloneParams(params);
		} catch (Exception e) {
			logger.error("从磁盘克隆虚拟机业务校验异常",e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), "", params.get("vm.name"), params.get("handlers_ip"), "从磁盘克隆虚拟机", "实际参数："+params.toString(),"1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		IGridData grid = getGridData();
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		JobThreadUtil jobThread = (JobThreadUtil) SpringUtil.getBean("jobThread");
		Map<String, String> sourcevDisk = grid.getResInfo(params.get("vm.source.vdiskid").toString());
		Map<String, String> sourceVdiskStorage = grid.getResInfo(sourcevDisk.get("vdisk.storageid").toString());
		Map<String, String> newVmStorage = grid.getResInfo(params.get("vm.storageid").toString());
		String newVmId = SystemUtil.getUUID();	 
		if(params.containsKey("vm.id")){
			newVmId = (String)params.get("vm.id");
		}
		String newVmName = (String)params.get("vm.name");
		String logId = SystemLogUtil.saveLog(params.get("handlers"), newVmId, newVmName, params.get("handlers_ip"), "从磁盘克隆虚拟机", "实际参数："+params.toString(), "3", "", "");
		try {

			List<String> hosts = new ArrayList<String>();
			if(params.containsKey("vm.host.bind")){
				hosts.add((String)params.get("vm.host.bind"));
			}else{
				List<String> sourceHosts = DataUtil.findHostListByStorage(sourcevDisk.get("vdisk.storageid"));
				List<String> targetHosts = DataUtil.findHostListByStorage((String)params.get("vm.storageid"));
				sourceHosts.retainAll(targetHosts);
				if(sourceHosts.size()==0){
					throw new SystemException("未找到能同时访问克隆源(磁盘)和目标存储的物理主机,请检查存储主机关系及在线情况");
				}else{
					hosts = sourceHosts;
				}
			}
			
			trans.start();
				Map<String, String> vdiskParam = VmCloneFromVdisk.cloneGridData(sourcevDisk, sourceVdiskStorage, newVmStorage, params);				
				grid.setAttribute(newVmId,"vm.optlock", "Long", 13+"");// 13=虚拟机克隆：正在克隆成新的虚拟机			
				/**
				 * job参数
				 */
				Map<String,Object> jobParams = new HashMap<String, Object>();
				/**
				 * 源磁盘所在存储与新虚拟机存储不同时，job内需要重新扫描共享块设备；
				 * 否则不扫描
				 */
				String sourceStorageIsNeedVgAsyc = "forbidden";
				// Unlike the VM clone, a rescan is requested for any difference in location,
				// whatever the storage file type.
				if(!sourceVdiskStorage.get("storage.location").equals(newVmStorage.get("storage.location"))){//模板所在存储与虚拟机不同
					jobParams.put("sourceVm.storage.location", sourceVdiskStorage.get("storage.location"));//模板存储路径
					sourceStorageIsNeedVgAsyc = "need";
				}
				jobParams.put("sourceStorageIsNeedVgAsyc", sourceStorageIsNeedVgAsyc);//是否需要重新扫描

				jobParams.put("host_list", hosts);
				jobParams.put("clone_jobargs", params);
				jobParams.put("storage.location", newVmStorage.get("storage.location"));//新虚拟机存储路径
				jobParams.put("storage.file.type", newVmStorage.get("storage.file.type"));//新虚拟机存储文件类型
				jobParams.put("vdisk_jobargs", vdiskParam);
				String startid = jobThread.addJob("vmCloneFromVdisk", jobParams, "从磁盘克隆虚拟机",logId);
				cloneJobData.put("vm.id",newVmId);
				cloneJobData.put("vm.name",newVmName);
				cloneJobData.put("jobstartid", startid);
				trans.commit();
		} catch (Exception e) {
			trans.rollback();
			logger.error("从磁盘克隆虚拟机业务层异常:", e);
			DataUtil.handleExceptionAndSysLog(e,logId);
		}
		Map<String,Object> resultMap = new HashMap<String, Object>();
		resultMap.put("result", cloneJobData);
		return resultMap;
	}

	@Override
	public Map<String, Object> getConnectionData(Map params) {
		String vmId = null;
		IGridData grid = getGridData();
		Map<String, String> vmInfo = null;
		String vmName = null;
		try {
			vmName = ResParamUtil.checkResId("虚拟机编号", params.get("vm.id"));
			vmId = (String) params.get("vm.id");
			vmInfo = grid.getResInfo(vmId);
			//检查虚拟机状态是否为运行状态
			if(!"1".equals(vmInfo.get("vm.state"))){
				throw new SystemException("虚拟机未运行");
			}
			DataUtil.checkVmHostSessionAvailable(vmId);
		} catch (Exception e) {
			logger.error("获取远程连接信息参数校验异常",e);
			String errorInfo = e.getMessage() != null ? e.getMessage() : SystemUtil.getStackTrace(e);
			SystemLogUtil.saveLog(params.get("handlers"), params.get("vm.id"), vmName, params.get("handlers_ip"), "获取远程连接信息", "实际参数："+params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}
		String startid = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(params.get("handlers"), vmId, vmName, params.get("handlers_ip"), "获取远程连接信息", "实际参数："+params.toString(), "2", startid, "");
		Map<String,Object> returnData = new HashMap<String, Object>();
		try {
			// 调job拿到vnc信息
			Map<String, Object> jobparams = new HashMap<String, Object>();
			String hostId = vmInfo.get("vm.hostid");
			jobparams.put("vm.hostid", hostId);
			jobparams.put("vmId", vmId);
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("startid", startid);
			jobargs.put("jobparams", jobparams);
			Map<String, Object> retjo = JobRunUtil.executeJob("vmVnc", jobargs);
			String value = (String) retjo.get("vncInfo");
			String connectionType = "";
			if(value == null || "".equals(value)){
				throw new SystemException("job未能从宿主机上取到远程连接端口");
			}else if(value.indexOf("vnc") >=0){
				connectionType = "VNC";
			}else if(value.indexOf("spice") >=0){
				connectionType = "SPICE";
			}else{
				throw new SystemException("job未能从宿主机上取到远程连接端口:"+value);
			}
			// 取宿主机信息
			Map<String, String> host = getGridData().getResInfo(hostId);
			String ip = host.get("host.register.address");
			returnData.put("vm.hostip", ip);
			returnData.put("vm.name", vmInfo.get("vm.name"));
			// 截取port
			value = value.trim().replaceAll("\n", "");
			String[] strInfo = value.split(":");
			returnData.put("vm.connection.type", connectionType);
			if("SPICE".equals(connectionType)){
				returnData.put("vm.vncport", strInfo[2]);
			}else{
				// VNC reports a display number, which is offset from 5900. A field of "3" gives
				// port 5903.
				returnData.put("vm.vncport", 5900 + Integer.valueOf(strInfo[2]));
				returnData.put("vm.id", vmId);
				returnData = VmConnection.getConnectionUrl(returnData);
			}
		} catch (Exception e) {
			logger.error("获取虚拟机远程连接信息业务层异常",e);
			DataUtil.handleExceptionAndSysLog(e,logId);
		}
		Map<String, Object> ret = new HashMap<String, Object>();
		// If the connection URL helper already returned a map with a "result" key, it is passed
		// back unchanged. Otherwise the data is wrapped under "result".
		if(returnData.containsKey("result")){
			ret = returnData;
		}else{
			ret.put("result",returnData);
		}
		return ret;
	}

}
