package com.cloud.resource.impl;

import com.cloud.resource.IHost;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.MultiHostDevCheck;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.IpUtil;
import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.MessageManager;
import com.exec.RunCommandUtil;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.ISysCode;
import com.platform.util.SystemUtil;
import com.system.IGlobalParameter;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostImpl implements IHost {
    private static final Logger logger = LoggerFactory.getLogger(HostImpl.class);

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
    	String model=global.getProperty("neutron.model","");
    	if(!"".equals(model)){
    		String url = global.getProperty("keystone.url","");
    		String sdnValue = url.substring(0,url.indexOf(":"));
    		boolean isIp = IpUtil.isIP(sdnValue);
    		if( isIp ){
    			params.put("sdn.node", sdnValue);
    		}else{
    			try {
					Map<String, Object> resultMap = RunCommandUtil.exec("cat /etc/hosts | grep sdnctl" ,2000);
					String info = (String) resultMap.get("stdout");
					String sdnNode = info.substring(0,info.indexOf("sdnctl")).trim();
					params.put("sdn.node", sdnNode);
				} catch (Exception e) {
					// Any failure to read or parse the hosts line aborts the whole check before
					// any host is searched.
					throw new SystemException("主机环境监测获取网络节点hosts文件出错");
				}
    		}
    	}	
		IGridData grid = getGridData();
    	List<Map<String,String>>  hostList = new ArrayList<Map<String,String>>();
    	try {
    		Map<String, String> searchHost = new HashMap<String, String>();
			// Only hosts whose host.deploy.state is "2" are candidates for the check.
			searchHost.put("host.deploy.state", "2");
			hostList = grid.searchResByType(searchHost, "host");
			Iterator<Map<String,String>>iterator = hostList.iterator();
			while(iterator.hasNext()){
				Map<String, String> map = iterator.next();
				// An invalid host id throws here, which lands in the catch below and aborts the
				// whole check.
				ResParamUtil.checkResId("主机编号", map.get("host.id"));
				// Hosts under maintenance, or without a live message session, are dropped so no
				// commands are sent to them. They are removed through the iterator so the loop can
				// remove while it walks.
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
			
	        // Each code row maps VALUE (the check item key) to REMARKS (the shell command). A row
	        // without REMARKS aborts the check, and a repeated VALUE keeps the later command.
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
			// The SDN command tables are loaded only when an SDN node was determined above.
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
			// Only the message is rethrown; the full stack is in the log written above.
			throw new SystemException(e.getMessage());
    	}
    	try {
    		Iterator<Map<String, String>> iterator = hostList.iterator();
			while(iterator.hasNext()){
				// Each host gets its own command map, built role by role. Later putAll calls
				// overwrite equal keys, so computer commands win over sdncomputer, sdn, nfs, db
				// and control commands with the same key.
				Map<String, String> commondMap = new HashMap<String,String>();
				Map<String, String> map = iterator.next();
				String hostId = map.get("host.id");
				if (map.containsKey("host.managenode.state")){
					commondMap.putAll(controlCommondMap);
				}
				if(map.containsKey("host.dbnode.state")){
					commondMap.putAll(dbCommondMap);
				}
				
				if (map.containsKey("host.nfsnode.state")){
					commondMap.putAll(nfsCommondMap);
				}
				if(params.containsKey("sdn.node")){
					String ip = map.get("host.register.address");
					// The sdn commands go only to the host whose register address equals sdn.node,
					// but every host gets the sdncomputer commands.
					if(ip.equals(params.get("sdn.node"))){
						commondMap.putAll(sdnCommondMap);
					}                                      
					commondMap.putAll(sdnComputerCommondMap);
				}
				commondMap.putAll(computerNodeCommondMap);
				jobCommondMap.put(hostId, commondMap);
			}
    		MultiHostDevCheck multiHostDevCheck = new MultiHostDevCheck();
			Map<String, Map<String, Object>> devCheck = multiHostDevCheck.multiHostDevCheck(params, jobCommondMap, 20000);
			Map<String, Object> resultMap = new HashMap<String, Object>();
			List<Map<String, Object>> devCheckList = devcheckResult(devCheck);	
			resultMap.put("result", devCheckList);
			return resultMap;
		} catch (Exception e) {
    		logger.error("主机环境监测", e);
			return null;
		}
    }
    
    public List<Map<String, Object>> devcheckResult(Map<String, Map<String, Object>> params){
    	Map<String, Object> itemsResultMap = new HashMap<String, Object>();
		itemsResultMap.put("type", "onecheck");
		// In the onecheck items, VALUE is the item key, LABEL is the display name and DESCRIPTION
		// is the decision rule passed to decideHost.
		List<Map<String,Object>> onecheckList = (List<Map<String,Object>>) getEnvCheckItems(itemsResultMap).get("result");
		// A map becomes a one-element array holding a JSON object keyed by host id. Hosts with no
		// output appear as JSONNull and are skipped.
		List<Map<String,Object>>items = JSONArray.fromObject(params);
    	List<Map<String,Object>>dataList=new ArrayList<Map<String,Object>>();
    	Map<String,Object> checkMap=new HashMap<String,Object>();
    	Map<String,Object> decideMap=new HashMap<String,Object>();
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
    			if(JSONNull.getInstance().equals(obj)){
    				continue;
    			}
    			Map<String,String> checkResultMap=(Map<String,String>) entry.getValue();	 
    			// A row is produced only for items that have both a rule and output on that host.
    			// Items a host did not report are left out rather than marked abnormal.
    			for(String key :decideMap.keySet()){
    				if(checkResultMap.containsKey(key)){
    					String value=checkResultMap.get(key);
    					String decide=(String)decideMap.get(key);
    					String result = decideHost(hostId,value,decide);
    					// decideHost returns "hostId@status", and the status carries 异常 only when
    					// the check failed. A failed check becomes result 1 with the status text
    					// as errorInfo.
    					String[] checkInfoArr = result.split("@");
    					String serviceName=(String)checkMap.get(key);
    					Map<String,Object>  dataMap=new HashMap<String,Object>();
    					dataMap.put("checkItem",serviceName);
    					dataMap.put("hostId",checkInfoArr[0]);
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
    	String result = "";
    	// With "active,failed!", output "active (running)" is normal, while output "failed" or
    	// output lacking "active" is abnormal. The first failing keyword returns immediately.
    	boolean cut= decide.indexOf(",")>=0;
    	if(cut){
    		String[] decides = decide.split(",");
    		for(int i =0 ;i < decides.length;i++ ){
    			String keyword = decides[i];
    			// Only the text before the first "!" is the keyword. An empty keyword always
    			// matches, so "!" alone is always abnormal, and an empty rule is always normal.
    			boolean symbol = keyword.indexOf("!")>=0;
    			if(symbol){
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
    		// Reaching this point means every keyword passed.
    		if("".equals(result)){
				result = hostId + "@正常";
				return result;
			}else{
				return 	result;
			}
    	}else{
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
    
	@Override
	public Map<String, Object> migrateOutAllVm(Map<String, Object> params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		String hostId = (String) params.get("host.id");
		Map<String, String> hostInfo = null;
		try {
			ResParamUtil.checkResId("主机编号", hostId);
			hostInfo = grid.getResInfo(hostId);
			// Only a host in state "1" may be emptied, and its cluster must list at least one
			// other host.
			if(!"1".equals(hostInfo.get("host.state"))){
				throw new SystemException("主机不是运行状态");
			}
			String clusterId = hostInfo.get("host.clusterid");
			if(clusterId==null||"".equals(clusterId)){
				throw new SystemException("主机不在集群中,不能迁出虚拟机");
			}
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
		// From here on, failures are recorded against this log entry instead of being thrown. The
		// method always returns null.
		String logId = SystemLogUtil.saveLog(params.get("handlers"), hostId, hostId, params.get("handlers_ip"), "迁出所有虚拟机","实际参数："+params.toString(), "2", "",  "");
		try {
			List<Map<String,String>> runVmList = grid.searchRes("vm.hostid", hostId);
			int countMigrateVm=0;
			if( runVmList.size() > 0 ){					
				for(Map<String,String> vmInfo:runVmList){
						String bindHost = vmInfo.get("vm.host.bind");
						// VMs in state "0" are not migrated. Their host link is cleared and they
						// are not counted.
						if("0".equals(vmInfo.get("vm.state"))){
							grid.setAttribute(vmInfo.get("vm.id"),"vm.hostid","");
							continue;
						}
						// Bound and unplaceable VMs are counted too. "No running VM" is therefore
						// raised only when every VM was in state "0".
						countMigrateVm++;
						if(bindHost!=null&&!"".equals(bindHost)){
	                        SystemLogUtil.saveLog(params.get("handlers"), vmInfo.get("vm.id"), vmInfo.get("vm.name"), params.get("handlers_ip"), "迁出所有虚拟机-跨主机迁移",
	                                "迁出所有虚拟机-虚拟机"+vmInfo.get("vm.id")+"已绑定主机,无法迁出", "1", "","虚拟机已绑定主机");
                            continue;
						}
						String hostTarget = null;
						List<String> targetHostIds = DataUtil.findHostListByComputeAndStorageRes(vmInfo, hostInfo.get("host.clusterid"), vmInfo.get("vm.storageid"));
						// The first candidate that is not the source host is taken.
						for(String targetHostId: targetHostIds){
							if(!hostId.equals(targetHostId)){
								hostTarget = targetHostId;
								break;
							}
						}
						if(hostTarget==null){
							logger.error("迁出所有虚拟机-尝试将虚拟机"+vmInfo.get("vm.id")+"迁出,但无法找到符合条件的主机");
							SystemLogUtil.saveLog(params.get("handlers"), vmInfo.get("vm.id"), vmInfo.get("vm.name"), 
									params.get("handlers_ip"), "迁出所有虚拟机-跨主机迁移","迁出所有虚拟机-尝试将虚拟机"+vmInfo.get("vm.id")+"迁出,但无法找到符合条件的主机", "1", "","无法找到符合迁出条件的主机");
						}else{
							// The result is ignored: one VM failing to migrate does not stop the
							// rest.
							vmMigrateForMigrateAll(vmInfo,hostTarget,(String)params.get("handlers"),(String) params.get("handlers_ip"));
						}
				}
				if(countMigrateVm == 0){
					
					throw new SystemException("主机上没有运行的虚拟机");
				}
			}else{
				
				throw new SystemException("主机上没有虚拟机");
			}
			DataUtil.handleSysLogSuccess(logId);
		} catch (Exception e) {
			logger.error("迁出所有虚拟机业务层异常:",e);
			DataUtil.handleExceptionAndSysLog(e,logId);
		}
		
		return null;
	}
	
	private boolean vmMigrateForMigrateAll(Map<String,String> vmInfo,String targetHostId,String handlers,String handlersIp){
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
        String startId = SystemUtil.getUUID();
		String logId = SystemLogUtil.saveLog(handlers, vmInfo.get("vm.id"), vmInfo.get("vm.name"), handlersIp, "迁出所有虚拟机-跨主机迁移",
				"将虚拟机"+vmInfo.get("vm.id")+"迁移至"+targetHostId, "2", startId, "");
		Map<String,Object> logparams = new HashMap<String,Object>();
		logparams.put("ID", logId);
		Map<String, String> targetHostMap = grid.getResInfo(targetHostId);
		try {
			// The operation lock is set before the job and always cleared in finally, even when
			// the job fails.
			grid.setAttribute(vmInfo.get("vm.id"),"vm.optlock","Long","1");
			Map<String, String> vmStorageMap = grid.getResInfo(vmInfo.get("vm.storageid"));
			List<Map<String, String>> vdiskList = grid.searchRes("vdisk.vmid", vmInfo.get("vm.id"));
			
			Map<String,Object> jobparams = new HashMap<String,Object>();
			jobparams.put("targetHostId", targetHostId);
			// hostId is the VM's current host, the migration source.
			jobparams.put("hostId", vmInfo.get("vm.hostid"));
			jobparams.put("vmId", vmInfo.get("vm.id"));
			jobparams.put("vmStorage", vmStorageMap);
			jobparams.put("vdiskList", vdiskList);
			jobparams.put("targetHostIp", targetHostMap.get("host.register.address"));
			Map<String, Object> jobargs = new HashMap<String, Object>();
			jobargs.put("jobparams", jobparams);
			jobargs.put("startid", startId);
			JobRunUtil.executeJob("vmMigrateOnHost", jobargs, 3600000);
			logparams.put("OPERATE_RESULT", "0");
		} catch (Exception e) {
			logger.error("迁出所有虚拟机-跨主机迁移异常:", e);
			String errorInfo = e.getMessage()!=null?e.getMessage():SystemUtil.getStackTrace(e);
			logparams.put("OPERATE_RESULT", "1");
			logparams.put("FAILURE_CAUSE", errorInfo);
			SystemLogUtil.updateLog(logparams);
			return false;
		}finally{
			// This runs on the failure path as well, so a failed migration updates the log twice
			// with the same values.
			SystemLogUtil.updateLog(logparams);
			grid.setAttribute(vmInfo.get("vm.id"),"vm.optlock","Long","0");
		}
		return true;
	}
	
	
	
}
