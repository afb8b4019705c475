/*
 * Timer job that checks hosts with host.state 1 and, when their heartbeat is stale, either sets
 * them offline or starts HA for them. Each run stops early if the license has expired or sessions
 * are unsuitable for HA, then loads services lazily. For each host it takes the newer of two
 * heartbeat times, one from the cache attribute host.hearttime and one from the heartbeat table.
 * Stale hosts go to doHostOffline or doHacheck, and both close the session and drop the host's
 * cached and keep-alive data.
 */
package com.cloud.resource.task;

import com.communicate.nio.server.Activator;
import com.communicate.nio.server.LicenseAuthCtr;
import com.communicate.nio.server.MessageManager;
import com.communicate.nio.server.listener.KeepAliveListener;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.ISysCode;
import com.system.SystemException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 主机心跳检测任务
 * 
 */
public class HostHeartbeatCheckTask extends TimerTask {

	
	public static final Logger log = LoggerFactory
			.getLogger(HostHeartbeatCheckTask.class);

	/**
	 * Milliseconds without a heartbeat before a host times out. Each run reloads it from
	 * heart_timout, given in seconds, so 90 becomes 90000; an empty setting keeps the previous
	 * value.
	 */
	private long heartTimeout = 60000L;
	
	/**
	 * Age in milliseconds (270 s) past which a host is set offline directly instead of going
	 * through HA.
	 */
	private static long haCheckContinuedTime = 270000L;
	
	/**
	 * Service references filled on first use by getRefrenceService and kept across runs.
	 */
	private IGridData   grid = null;
	
	private ICacheData gridCache = null;
	
	private IAlarmData alarmData =null;
	
	private ISysCode sysCode = null;
	
	@Override
	public void run() {
		try {
			if(LicenseAuthCtr.isLicenseExpire()){
				return;
			}
			if(MessageManager.isSessionNotSuitHa()) {
				//会话状态不适合HA时,HA机制就不执行
				return;
			}
			getRefrenceService();
			// A non-numeric setting makes Long.parseLong throw, so the run ends in the catch below
			// and no host is checked that time.
			String heart_timout  = sysCode.getGlobalParamValue("heart_timout");
			if(heart_timout != null && !"".equals(heart_timout.trim())) {
				heartTimeout = Long.parseLong(heart_timout)*1000;
			}
			List<Map>  runHostAttrList  = grid.searchAttribute("host.state", "1");//状态为正常的主机即需检测的主机
			//H2缓存中的心跳时间
			List<Map> heartTimeListH2 = gridCache.searchAttribute("host.hearttime");
			Map<String,Long> hostHeartMapH2 = new HashMap<String,Long>();
			// Values are epoch milliseconds stored as strings; a repeated ID overwrites the
			// earlier entry.
			for(Map heartMap  :heartTimeListH2) {
				String hostId = (String) heartMap.get("ID");
			    long hostHeartTime = Long.parseLong((String) heartMap.get("ATTRVALUE"));
			    hostHeartMapH2.put(hostId, hostHeartTime);
			}
			
			//兼容heartbeat表，从DB中取对应的心跳时间
			List<Map> heartTimeListDb = grid.searchData(null,"select hostid,hearttime from heartbeat");
			Map<String,Long> hostHeartMapDb = new HashMap<>();
			for(Map heartMap  :heartTimeListDb) {
				String hostId = (String) heartMap.get("HOSTID");
			    long hostHeartTime = Long.parseLong((String) heartMap.get("HEARTTIME"));
			    hostHeartMapDb.put(hostId, hostHeartTime);
			}
			
			for (Map hostMap :runHostAttrList) {
				String hostId = (String) hostMap.get("ID");
				// A host that has only a session and no recorded time is left as it is until a
				// heartbeat time is recorded.
				if(hostHeartMapH2.containsKey(hostId) || hostHeartMapDb.containsKey(hostId) ||MessageManager.sessionMap.containsKey(hostId)) {
					long currentHeartTime = 0L;
					if (hostHeartMapH2.containsKey(hostId)) {
						currentHeartTime = hostHeartMapH2.get(hostId);
					}
					// The newer time wins: with 100000 in the cache and 160000 in the table,
					// 160000 is used.
					if (hostHeartMapDb.containsKey(hostId) && hostHeartMapDb.get(hostId) > currentHeartTime) {
						currentHeartTime = hostHeartMapDb.get(hostId);
					}
					if (!hostHeartMapH2.containsKey(hostId) && !hostHeartMapDb.containsKey(hostId)) {
						continue;
					}

					// The longer threshold is tested first. With the 60 s default, a host 300 s
					// stale goes offline directly, while one 100 s stale goes to HA.
					if(System.currentTimeMillis() - currentHeartTime > haCheckContinuedTime) {//HA检测时间
						//已过HA检测时段,置为掉线
						log.error("当前时间已过了主机"+hostId+"的HA检测时段,已超过最后心跳时间"+((System.currentTimeMillis() - currentHeartTime)/1000)+"秒,将主机置为掉线");
						String alarmInfo ="当前时间已过了主机"+hostId+"的HA检测时段,已超过最后心跳时间"+((System.currentTimeMillis() - currentHeartTime)/1000)+"秒,将主机置为掉线";
						doHostOffline(hostId,alarmInfo); 
					}else  if(System.currentTimeMillis() - currentHeartTime > heartTimeout ) {
						
						if("0".equals(grid.getAttibuteValue(hostId, "host.deploy.state"))) {
							log.error("待部署主机"+hostId+"，心跳超时,将主机置为掉线");
							doHostOffline(hostId,"待部署主机"+hostId+"，心跳超时,将主机置为掉线");
							continue;
						}
						log.error("主机"+hostId+"心跳已超时"+((System.currentTimeMillis() - currentHeartTime)/1000)+"秒");
						String alarmInfo = "主机"+hostId+"心跳已超时"+((System.currentTimeMillis()-currentHeartTime)/1000)+"秒";
						doHacheck(hostId,alarmInfo);
					}
				}else {
					log.info("主机"+hostId+"在h2和Db中无任何心跳记录，且不存在会话，设为掉线状态!");
					// Only the state is written here, with no alarm and no cleanup of cache or
					// session.
					grid.setAttribute(hostId, "host.state", "Long", "2");
					continue;
				}
			}
		
		}catch(Exception ex) {
			HostHeartbeatCheckTask.log.error("主机心跳检测任务处理异常:",ex);
		}
		
	}

	/**
	 * Cleanup runs first. HA (state -1, a medium alarm and a HACHECK event carrying hostId)
	 * follows only when host.ismending is present and false, so a null value means cleanup alone.
	 */
	private void doHacheck(String hostId, String alarmInfo) {
		MessageManager.closeSession(hostId);
		gridCache.deleteAttributeById(hostId);
		KeepAliveListener.removeHostData(hostId);
		Object isMending = grid.getAttibuteValue(hostId,"host.ismending");
		if(isMending != null && !((Boolean) isMending)) {
			//节点未处于维护状态时发起HA
			grid.setAttribute(hostId, "host.state", "Long", "-1");
			alarmData.saveAlarm(hostId, "medium", "主机", "主机心跳超时", alarmInfo);
			Map<String,Object>eventContent=new HashMap<String,Object>();
			eventContent.put("hostId", hostId);
			BaseEventObject eventObject=new BaseEventObject("HACHECK",eventContent);
			BaseEventUtil eventUtilInstance=(BaseEventUtil) Activator.getService(BaseEventUtil.class.getName());
			eventUtilInstance.postEvent(eventObject);
		}
	}
	/**
	 * Unlike doHacheck, state 2 is written whatever the maintenance flag says; only the alarm
	 * depends on host.ismending being present and false.
	 */
	private void doHostOffline(String hostId, String alarmInfo) {
		grid.setAttribute(hostId, "host.state", "Long", "2");
		Object isMending = grid.getAttibuteValue(hostId,"host.ismending");
		if(isMending != null && !((Boolean) isMending)) {
			alarmData.saveAlarm(hostId, "medium", "主机", "主机心跳超时",alarmInfo);
		}
		MessageManager.closeSession(hostId);
		gridCache.deleteAttributeById(hostId);
		KeepAliveListener.removeHostData(hostId);
	}
	
	private void getRefrenceService() {
		if(grid ==null) {
			grid = (IGridData) Activator.getService(IGridData.class.getName());
		}
		if(gridCache==null) {
			gridCache = (ICacheData) Activator.getService(ICacheData.class.getName());
		}
		if(alarmData==null) {
			alarmData = (IAlarmData) Activator.getService(IAlarmData.class.getName());
		}
		if(sysCode==null) {
			sysCode = (ISysCode) Activator.getService(ISysCode.class.getName());
		}
		// A service still missing throws, which ends the run in run's catch; the lookup is retried
		// on the next run.
		if(grid == null  || gridCache==null ||alarmData==null  || sysCode==null ) {
			throw new  SystemException("无法取得依赖服:grid="+grid+";alarmData="+alarmData+";gridCache="+gridCache+";sysCode="+sysCode);
		}
	}



	
}
