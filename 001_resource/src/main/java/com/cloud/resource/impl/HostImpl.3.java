package com.cloud.resource.impl;

import com.cloud.resource.IHost;
import com.cloud.resource.active.Activator;
import com.cloud.resource.impl.fun.ClusterUpdate;
import com.cloud.resource.job.JobRunUtil;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.communicate.nio.server.listener.KeepAliveListener;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.ISysCode;
import com.platform.database.DatabaseUtil;
import com.platform.database.ITransactionManager;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Host operations over grid data. Writes run inside a database transaction, and each outcome is
 * written with SystemLogUtil.saveLog: "0" on success, "1" on failure, and "2" before a job starts.
 */
public class HostImpl implements IHost {
	/**
	 * 日志记录器
	 */
	private static final Logger logger =
			 LoggerFactory.getLogger(HostImpl.class);
	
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
			hostInfo = grid.getResInfo(id);
			//检查必传参数
			ResParamUtil.checkResId("主机编号",params.get("host.id"));
			
			Object name =params.get("host.name");
			trans.start();
			if(params.containsKey("host.name")){
				// The duplicate-name check runs only when the name changes, so resubmitting the
				// current name does not clash with the host itself.
				if(!name.equals(hostInfo.get("host.name"))){
					//判断主机是否重名
					ResParamUtil.checkNameLimitParam("主机名称", params.get("host.name"), "host");
				}
				//更新参数
				grid.setAttribute(params.get("host.id").toString(), "host.name", "String", params.get("host.name"));
			}
			if(params.containsKey("host.desc")){
				ResParamUtil.checkLenthParam("主机描述", params.get("host.desc"));
				grid.setAttribute(params.get("host.id").toString(), "host.desc", "String", params.get("host.desc"));
			}
			// The success log is saved before commit, so if saving it throws, the catch block
			// rolls back the attribute updates.
			SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"),"",params.get("handlers_ip"),"修改主机信息","实际参数："+params.toString(),"0","","");
			trans.commit();
			return null;
		} catch (Exception e) {
			trans.rollback();
			logger.error("修改主机信息业务层异常：",e);
			String errorInfo="";
			// When the exception has no message, the stack trace is stored instead, so the failure
			// log always carries a reason.
			errorInfo=e.getMessage()==null?SystemUtil.getStackTrace(e):e.getMessage();
			
			SystemLogUtil.saveLog(params.get("handlers"), params.get("host.id"),"",params.get("handlers_ip"),"修改主机信息","实际参数："+params.toString(),"1","",errorInfo);
			
			// Only the message is passed on; the full stack trace is kept in the error log above.
			throw new SystemException(e.getMessage());
		}
		
	}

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
			// The value returned by checkResId is used as the host name in both log entries.
			hostName = ResParamUtil.checkResId("主机编号",params.get("host.id"));
			hostId = (String)params.get("host.id");
			hostInfo = grid.getResInfo(hostId);
			//1、校验主机是否绑定虚拟机和是否存在虚拟机运行
			List<Map<String,String>> vmList = grid.searchRes("vm.hostid", hostId);
			// All checks run before trans.start, so a rejected host leaves no writes behind.
			if(vmList!=null && vmList.size()>0){
				throw new SystemException("主机上有虚拟机运行，不能移出");
			}
			List<Map<String,String>> vmbindList = grid.searchRes("vm.host.bind", hostId);
			if(vmbindList!=null && vmbindList.size()>0){
				throw new SystemException("主机绑定了虚拟机，不能移出");
			}
			//2、校验主机是否在集群中
			clusterId = (String)hostInfo.get("host.clusterid");
			if(clusterId==null||"".equals(clusterId.trim())){
				throw new SystemException("主机不在集群中");
			}
			//3、校验主机是否存在磁盘，超融合部署物理主机禁止从集群移出
			List<Map<String,String>> hostDiskList = grid.searchRes("disk.hostid", hostId);
			for(Map<String,String> disk:hostDiskList){
				// Only an exact mount path match blocks removal; any other disk on the host is
				// allowed.
				if("/var/lib/ceph/osd".equals(disk.get("disk.mount"))){
					throw new SystemException("超融合部署物理主机禁止从集群移出");
				}
			}
			//4、设置主机的clusterid为空
			trans.start();
			// The empty string matches the blank check above, so a second call on the same host
			// fails with "not in cluster".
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
		// The failure log carries startid but the success log passes "".
		Map<String,Object> resultMap = new HashMap<String,Object>();
		resultMap.put("startid", startid);
		return resultMap;
	}
	
	@Override
	public Map<String,Object> searchLinkStoreByhostId(String hostId){
		//获取grid服务
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		// This lookup is outside the try block, so its exceptions are not written to the system
		// log here.
		List<Map<String,String>> linkStorageList = grid.searchResById1(hostId, "host_storage_mount");
		Map resMap = new HashMap<String,Object> ();
		try {
			ICacheData gridCache = (ICacheData) Activator.getReferenceService(ICacheData.class.getName());
			// Cache keys have the form hostId_storageId, e.g. host "h1" with storage "s9" gives
			// "h1_s9".
			Map<String,String> attrMap = gridCache.searchAttributeByIdLike(hostId+"_%", "host.storage.online");
			for(Map<String,String> storage : linkStorageList){
				String storageId = storage.get("storage.id");
				String storageOnline = attrMap.get(hostId+"_"+storageId);
				// Sets the flag directly on the maps returned by the grid. A storage with no cache
				// entry is reported as "false".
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
			logId=SystemLogUtil.saveLog(params.get("handlers"), hostId,hostName,params.get("handlers_ip"),"检测主机存储","实际参数："+params.toString(),"2",startid,"");
			DataUtil.checkHostSessionAvailable(hostId);
			//0、初始化存储 判断物理主机状态
			if(!"1".equals(hostInfo.get("host.state"))){
				throw new SystemException("只有运行状态的主机才能检测存储");
			}
			allStorageList = grid.searchResByType(null, "storage");
			for(Iterator<Map<String,String>> it = allStorageList.iterator();it.hasNext();){
				Map<String,String> storage = it.next();
				// Local file and block storage are left out, so only the remaining types are sent
				// to the job.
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
			Map jobResult = JobRunUtil.executeJob("checkHostStore",jobparams);
			
			Object storrageListObj = jobResult.get("storageList");
			// If the job returns anything other than a List, existStorageIdList stays null and the
			// comparison below is skipped.
			if(storrageListObj!=null && storrageListObj instanceof List){
				existStorageIdList = (List<String>)storrageListObj;
			}
		} catch (Exception e) {
			logger.error("检测主机存储业务层异常：",e);
			DataUtil.handleExceptionAndSysLog(e,logId);
		}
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
					// A relation is added only for storage the job reported that is not already
					// linked. E.g. job [s1,s2] and linked [s1] adds only s2, so repeated calls add
					// nothing twice.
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

	@Override
	public Map<String, Object> getEnvCheckItems(
			Map<String, Object> params) {
		ISysCode syscode = (ISysCode)Activator.getReferenceService(ISysCode.class.getName());
		try {
			Map resMap = new HashMap<String,Object> ();
			// Any type other than "onecheck", including null, returns the host_check_item code
			// map.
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

	@Override
	public Map<String, Object> evncheck(Map<String, Object> params) {
		Map<String,String> dbHost =  null;
		Map<String,String> commonds = new HashMap<String,String>();
		IGridData grid = getGridData();
		try {
			ResParamUtil.checkResId("主机编号", params.get("host.id"));
			// host.itemlist is parsed below as a JSON array of item codes, e.g. ["a","b"].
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
			List<String> itemList = JSONArray.fromObject(params.get("host.itemlist"));
			for(String item : itemList){
				// Items with no matching VALUE are skipped. The call fails only when none match,
				// and a repeated item is stored once.
				for(Map map:dbsysCodes){
					if(map.get("VALUE").equals(item)){
						if(map.get("REMARKS")==null){
							throw new SystemException("未到到指标代码的shell命令");
						}
						commonds.put(map.get("VALUE").toString(), map.get("REMARKS").toString());
					}
				}
			}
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
		// startid is created only after validation passes, so validation failures are logged with
		// an empty startid.
		String startid = SystemUtil.getUUID();
        String sysLogId = SystemLogUtil.saveLog(params.get("handlers"),params.get("host.id"),dbHost.get("host.name"),params.get("handlers_ip"),
        		"主机环境监测", "实际参数："+params.toString(), "2", startid, "");
        try {
        	Map<String, Object> jobparams = new HashMap<String,Object>();
        	// The host id is taken from the stored record, not from params.
        	jobparams.put("hostId", dbHost.get("host.id"));//物理主机编号
        	jobparams.put("commonds", commonds);
	        Map<String, Object> jobargs = new HashMap<String,Object>();
	        // Unlike checkHostStore, this job gets its parameters nested under "jobparams".
	        jobargs.put("jobparams", jobparams);
	        jobargs.put("startid", startid);
	        Map<String, Object> retjo = JobRunUtil.executeJob("phyHostEvncheck",jobargs);
	        Map<String, Object> resultMap = new HashMap<String, Object>();
	        resultMap.put("result", retjo.get("commonds"));
	        resultMap.put("startid", startid);
	        return resultMap;
		} catch (Exception e) {
			logger.error("主机环境监测", e);
			DataUtil.handleExceptionAndSysLog(e,sysLogId);
		}
		// Reached only when handleExceptionAndSysLog returns without throwing.
		return null;
	}
	
}
