/*
 * Manages virtual network bridges by delegating to the IGridData service obtained from Activator:
 * search, batch expansion onto hosts, description edits, deletion and a per-bridge usage count.
 * Every method logs failures through SystemLogUtil with the caller's handlers and handlers_ip and
 * rethrows the message as a SystemException. Expansion first validates all selected hosts, then
 * queues one asynchronous createBridge job per host. Modify and delete wrap their grid writes and
 * the success log in a DatabaseUtil transaction, rolling back on any exception.
 */
package com.cloud.resource.impl;

import com.cloud.resource.INetbr;
import com.cloud.resource.active.Activator;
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
 * 虚拟网桥业务类
 */
public class NetbrImpl implements INetbr {

	private static final Logger logger = LoggerFactory.getLogger(NetbrImpl.class);


	/**
     * 查询虚拟网桥
     * @param params 查询参数
     * @return Map<String,Object>
     */
    @Override
    public Map searchNetbrs(Map params) {
    	IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
    	Map<String,Object> resMap = new HashMap<String, Object>();
    	// The caller identity is read before the non-paged branch strips it from params, so the
    	// failure log can still report who ran the query.
    	Object handlers = params.get("handlers");
    	Object handlersIp = params.get("handlers_ip");
    	try{
			//有分页情况
			if(params.containsKey("page.startnum") || params.containsKey("page.everypagenum")){
				// The paged search receives params with handlers and handlers_ip still present;
				// only the plain search removes them.
				resMap = grid.searchResForPage(params, "netbr");
			}else{
				params.remove("handlers_ip");
				params.remove("handlers");
				// The list is wrapped under "result" so both branches return a map.
				List<Map<String,String>> list = grid.searchResBylike(params, "netbr");
				resMap.put("result", list);
			}
			return resMap;
    	}catch(Exception e){
    		logger.error("查询网桥业务层异常：", e);
    		String errorInfo = (e.getMessage() != null) ? e.getMessage():SystemUtil.getStackTrace(e);//获取异常信息
    		SystemLogUtil.saveLog(handlers, "", "", handlersIp, "查询网桥", "实际参数："+params.toString(), "1", "", errorInfo);
    		// Any exception, including the validation SystemExceptions thrown above in other
    		// methods, reaches the caller as a new SystemException carrying only the original
    		// message.
    		throw new SystemException(e.getMessage());
    	}
	}

	@Override
	public Map<String, String> addNetbr(Map params) {
		IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
		List<String> hosts = new ArrayList<String>();
		String brName = "br-vm";
		// logId is overwritten per queued host, so the error handler below receives the log id of
		// the last host reached.
		String netcardName, logId = null;
		try {
			// The split runs before the emptiness checks, but a missing or empty id throws before
			// the loop uses hostIds.
			String[] hostIds = String.valueOf(params.get("netbr.hostid")).split(",");
			// All netcards of every host are loaded once and filtered per host in the loop.
			List<Map<String, String>> netcards = grid.searchResByType(null, "netcard");

			if (!params.containsKey("netbr.hostid") || "".equals(params.get("netbr.hostid")))
				throw new SystemException("要扩展网桥的主机编号不能为空");
			if (!params.containsKey("netbr.netcard.name") || "".equals(params.get("netbr.netcard.name")))
				throw new SystemException("要扩展的网卡名称不能为空");
			netcardName = String.valueOf(params.get("netbr.netcard.name"));

			int count = 0;
			for (String hostId : hostIds) {
				Map<String, String> host = grid.getResInfo(hostId);
				// A host whose bridge configuration state is "1" is still deploying a bridge, so
				// the whole batch is rejected.
				if ("1".equals(host.get("host.brconfig.state")))
					throw new SystemException("主机" + hostId + "正在部署网桥中,请稍后再进行网桥扩展操作");
				//如果选择的主机当前不可用,则提示用户
				DataUtil.checkHostSessionAvailable(hostId);

				int num = 0;
				boolean isExist = false;

				// One pass both counts this host's netcards whose use type contains "vm" and
				// confirms that the named card exists on the host with no use type yet.
				for (Map<String,String> netcardMap : netcards) {
					if (hostId.equals(netcardMap.get("netcard.hostid")) && netcardMap.containsKey("netcard.use.type") && netcardMap.get("netcard.use.type").contains("vm"))
						num++;

					if (netcardName.equals(netcardMap.get("netcard.name")) && hostId.equals(netcardMap.get("netcard.hostid"))) {
						isExist = true;
						if (netcardMap.containsKey("netcard.use.type") && !"".equals(netcardMap.get("netcard.use.type")))
							throw new SystemException("网卡" + netcardName + "在主机" + hostId + "上已被使用,无法扩展网桥");
					}
				}
				if (!isExist)
					throw new SystemException("网卡" + netcardName + "在主机" + hostId + "上不存在,无法扩展网桥");

				// The first host fixes the expected vm-card count and every later host must match
				// it, because a single bridge name is shared by the batch.
				if (hosts.size() == 0)
					count = num;
				else if (hosts.size() > 0 && count != num)
					throw new SystemException("各主机业务网网桥数量不一致,无法批量扩展网桥");

				hosts.add(hostId);
			}
			// The name suffix is that shared count, e.g. hosts each with 2 vm netcards give
			// "br-vm2".
			brName += count;
		}catch(Exception e){
			// Any validation failure aborts before any job is queued, logged against netbr.name.
			logger.error("扩展网桥业务层校验异常:", e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage():SystemUtil.getStackTrace(e);//获取异常信息
			SystemLogUtil.saveLog(params.get("handlers"), (String)params.get("netbr.name"),
					(String)params.get("netbr.name"), params.get("handlers_ip"), "扩展网桥",
					"实际参数："+params.toString(), "1", "", errorInfo);
			throw new SystemException(e.getMessage());
		}

		try{
			// Only hosts that passed every check are in hosts, each getting its own log entry,
			// start id and job.
			for (String hostid : hosts) {
				Map<String, Object> jobparams = new HashMap<String, Object>();
				jobparams.put("hostId", hostid);
				jobparams.put("netcardName", netcardName);
				jobparams.put("netbrName", brName);

				String startid = SystemUtil.getUUID();
				logId = SystemLogUtil.saveLog(params.get("handlers"), hostid, hostid,
						params.get("handlers_ip"), "扩展网桥", "实际参数："+params.toString(), "2", startid, "");

				Map<String, Object> jobargs = new HashMap<String, Object>();
				jobargs.put("jobparams", jobparams);
				jobargs.put("startid", startid);

				//设置主机网络配置状态为3(扩展中)
				grid.setAttribute(hostid, "host.netconfig.state", "3");
				JobThreadUtil jobThread = (JobThreadUtil)SpringUtil.getBean("jobThread");
				// The job runs asynchronously; the method returns null immediately and does not
				// wait for the bridge to be created.
				jobThread.addJob("createBridge", jobargs, "扩展网桥", logId);
			}
		} catch (Exception e) {
			logger.error("扩展网桥服务运行异常:", e);
			// Failures here are passed on with the most recent host's log id and then rethrown
			// to the caller.
			DataUtil.handleExceptionAndSysLog(e, logId);
		}
		return null;
	}

	/**
	 * 修改网桥
	 * @param params 修改参数
	 *               网桥编号，网桥描述
	 * @return Map<String,String>
	 */
	@Override
	public Map<String, String> modifyNetbr(Map params) {
		String resName = "";
		// The transaction is started first, so the attribute write and the success log commit or
		// roll back together.
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		try {
			trans.start();
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			// checkResId validates the id and returns the resource name used in both log entries.
			resName = ResParamUtil.checkResId("网桥编号", params.get("netbr.id"));
			
			String id = (String)params.get("netbr.id");
			// The description is only changed when the key is present, after its length is
			// checked; without it the call only writes the log.
			if (params.containsKey("netbr.desc")) {
				ResParamUtil.checkLenthParam("网桥描述", params.get("netbr.desc"));
				grid.setAttribute(id, "netbr.desc", "String", params.get("netbr.desc").toString());
			}
			
			SystemLogUtil.saveLog(params.get("handlers"), params.get("netbr.id"), resName,
						params.get("handlers_ip"),"修改网桥信息","实际参数："+params.toString(), "0", "", "");
			trans.commit();
			return null;
		} catch(Exception e) {
			// The failure log is written after rollback, outside the transaction.
			trans.rollback();
			logger.error("修改网桥信息业务层异常:",e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage():SystemUtil.getStackTrace(e);//获取异常信息
			SystemLogUtil.saveLog(params.get("handlers"), params.get("netbr.id"), resName, 
					params.get("handlers_ip"),"修改网桥信息","实际参数："+params.toString(), "1", "",errorInfo);
			throw new SystemException(e.getMessage());
		}
	}

	/**
	 * 根据网桥编号删除网桥
	 * @param params 删除网桥的参数
	 *               网桥编号
	 * @return Map<String, String>
	 */
	@Override
	public Map<String, String> deleteNetbr(Map params) {
		ITransactionManager trans = DatabaseUtil.getTransaction(DatabaseUtil.TRANSWORD);
		Map resInfo = null;
		try {
			IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
			/*********************删除网桥前检验********************/
			ResParamUtil.checkResId("网桥编号", params.get("netbr.id"));
			// The resource is read before deletion so its name is available to the success and
			// failure logs.
			resInfo = grid.getResInfo((String)params.get("netbr.id"));
			
			//查询该网桥是否被使用
            //查询portgroup中是否有数据
            List portgroups = grid.searchAttribute("portgroup.bridgeid",params.get("netbr.id").toString());
            //该网桥有在portgroup中使用,不删除
            if(portgroups != null && portgroups.size() >0){
            	// A bridge referenced by any portgroup through portgroup.bridgeid cannot be
            	// deleted until those subnets are removed.
            	throw new SystemException("该网桥已被子网使用，必须先删除使用本网桥的子网");
            }
            //默认网桥(br0)不允许删除
            if("br0".equals((String)params.get("netbr.id"))) {
            	// The default bridge is identified by its id "br0".
            	throw new SystemException("不允许删除默认网桥");
            }
            
			/*********************开始删除******************************/
			trans.start();
			// The transaction starts only after all checks pass, so rejected requests perform no
			// delete.
			grid.deleteResInfo(params.get("netbr.id").toString());
			SystemLogUtil.saveLog(params.get("handlers"), params.get("netbr.id"), resInfo.get("netbr.name"),
						params.get("handlers_ip"),"删除网桥","实际参数："+params.toString(), "0", "", "");
			trans.commit();
			return null;
		} catch(Exception e) {
			trans.rollback();
			logger.error("删除网桥业务层异常:",e);
			String errorInfo = (e.getMessage() != null) ? e.getMessage():SystemUtil.getStackTrace(e);//获取异常信息
			// resInfo is null when the failure came before or during its lookup, so an empty name
			// is logged.
			SystemLogUtil.saveLog(params.get("handlers"), params.get("netbr.id"), resInfo != null ? resInfo.get("netbr.name"): "",
					params.get("handlers_ip"),"删除网桥","实际参数："+params.toString(), "1", "",errorInfo);
			throw new SystemException(e.getMessage());
		}
	}
	/**
	 * 查询网桥分布
	 * @param params 网桥分布查询的参数
	 * @return Map<String,Object>
	 */
	@Override
	public Map<String,Object> netbrDistribution(Map params) {
    	IGridData grid = (IGridData) Activator.getReferenceService(IGridData.class.getName());
    	Map<String,Object> resMap = new HashMap<String, Object>();
    	try{
    		// Takes the IDs of netcards whose type is bridge, then groups their netcard.name rows
    		// by name and counts them, e.g. two netcards named br0 yield one row with brId br0 and
    		// count 2.
    		String sql="SELECT COUNT(SUBSTRING(ID,1,LENGTH(ID)-LENGTH(ATTRVALUE)-1)) AS count,ATTRVALUE AS brId " +
    				"FROM MODELATTRIBUTE WHERE ID IN (SELECT ID FROM MODELATTRIBUTE WHERE ATTRNAME='netcard.type' AND ATTRVALUE='bridge' ) AND ATTRNAME='netcard.name' GROUP BY ATTRVALUE;";
    		List<Map> list = grid.searchData(null, sql);
    		List<Map<String,Object>> countList = new ArrayList<Map<String,Object>>();
    		// The row keys are read as BRID and COUNT; each row becomes a single-entry map from
    		// bridge name to count.
    		for (Map<String,Object> map : list) {
    			Map<String,Object> count = new HashMap<String,Object>();
    			count.put(String.valueOf(map.get("BRID")), map.get("COUNT"));
    			countList.add(count);
			}
    		resMap.put("result", countList);
    		return resMap;
    	}catch(Exception e){
    		logger.error("查询网桥分布业务层异常：", e);
    		String errorInfo = (e.getMessage() != null) ? e.getMessage():SystemUtil.getStackTrace(e);//获取异常信息
    		// params is used here only for the caller fields and the logged argument text.
    		SystemLogUtil.saveLog(params.get("handlers"), "", "", params.get("handlers_ip"), "查询网桥分布", "实际参数："+params.toString(), "1", "", errorInfo);
    		throw new SystemException(e.getMessage());
    	}
    
	}
}
