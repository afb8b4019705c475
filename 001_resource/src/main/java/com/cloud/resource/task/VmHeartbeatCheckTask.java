/*
 * Flags running or paused VMs whose heartbeat has gone stale while their host still reports in,
 * raising a high alarm and locking them. It also unlocks locked VMs whose heartbeat has become
 * fresh again. Each timer run reads VM ids by state and lock value from the grid service and
 * epoch-millisecond heartbeat strings from the cache service, then judges each VM on its own. The
 * run writes state and lock attributes back to the grid. The fields hold the services, looked up
 * lazily, and a flag that carries a failure into the next run.
 */
package com.cloud.resource.task;

import com.communicate.nio.server.Activator;
import com.communicate.nio.server.LicenseAuthCtr;
import com.communicate.nio.server.MessageManager;
import com.communicate.nio.server.ServerStart;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.grid.gridinfo.ISysCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 虚拟机集群 - 虚拟机心跳检测任务
 */
public class VmHeartbeatCheckTask extends TimerTask {
	final public static Logger log = LoggerFactory.getLogger(VmHeartbeatCheckTask.class);
	
	// 引用服务
	IGridData grid = null;                     // 数据表格对象
	ICacheData gridCache = null;               // 缓存表格对象
	IAlarmData alarmData = null;               // 告警服务
	ISysCode sysCode = null;                   // 系统代码服务
	
	// 标识
	boolean isLastError = false;               // 最后一次任务执行是否错误
	
	/**
	 * Returns early, with no reads or writes, when the license has expired or when a PCS
	 * deployment's session is not suited to HA.
	 */
	@Override
	public void run() {
		try {
		    if (LicenseAuthCtr.isLicenseExpire()) {
                return;
            }
		    
			if (ServerStart.isPcsDeploy && MessageManager.isSessionNotSuitHa()) {
				return;
			}
			
			// Service lookup failures are only logged, so a null service surfaces below as an
			// exception that the catch turns into isLastError.
			this.getRefrenceService();
			
			// 获取当前任务关注的数据:在线及暂停的虚拟机、无法锁定的虚拟机
			List<Map> onlineVmAttrList = grid.searchAttribute("vm.state", "1");	
			List<Map> pauseVmAttrList = grid.searchAttribute("vm.state", "2");	
			// States "1" and "2" are merged into one list, so both kinds of VM get the same
			// staleness checks.
			onlineVmAttrList.addAll(pauseVmAttrList);
			List<Map> nowaylockVmAttrList = grid.searchAttribute("vm.optlock", "99");
			// Only the ids are kept, so the unlock step can test membership with contains.
			List<String> nowaylockVmIdList = new ArrayList<String>();
			for (Map vmIdAttr : nowaylockVmAttrList) {
				String vmId = (String)vmIdAttr.get("ID");
				nowaylockVmIdList.add(vmId);
			}
			
			// 获取全部心跳时间
			Map<String,String> vmHeatTimeMap = this.getAllHeartBeat("vm");
			Map<String,String> hostHeatTimeMap = this.getAllHeartBeat("host");
			
			// 上次执行出错时跳过本次检测
			if(isLastError){
				// This runs after the reads above have succeeded. A run that follows a failed one
				// clears the flag and stops here, so each failure suppresses the checks of the
				// next run.
				isLastError = false;
				return;
			}
			
			for (Map vmIdAttr : onlineVmAttrList) {
				String vmId = (String)vmIdAttr.get("ID");
				// A null heartbeat counts as stale. For example, a heartbeat 301000 ms old exceeds
				// 300*1000 and takes the stale branch, while one 45000 ms old does not.
				String vmHeatTime = vmHeatTimeMap.get(vmId);
				
				// 300秒未收到心跳,进行相关维护操作
				if(vmHeatTime==null || (System.currentTimeMillis()-Long.parseLong(vmHeatTime))>300*1000){
					// The host id comes from the grid, not the cache. A blank or whitespace-only
					// value is handled as dirty data in the else branch.
					String hostId = (String)grid.getAttibuteValue(vmId,"vm.hostid");
					if(hostId!=null && !"".equals(hostId.trim())){
						
						// vm300秒未收心跳,host10秒内有心跳,判定进行vm加锁
						String hostHeatTime = hostHeatTimeMap.get(hostId);
						// The VM is locked only when the host heartbeat is under 10 s old. A host
						// that is missing or staler than that leaves the VM untouched in this run.
						if(hostHeatTime!=null && (System.currentTimeMillis()-Long.parseLong(hostHeatTime))<10*1000){		
							log.error("vm="+vmId+",虚拟机300秒未收到心跳,宿主机"+hostId+"心跳正常;将虚拟机加锁,状态置为'无法确定'状态");
							
							// Once vm.state is set to "-3", later runs no longer find this VM in
							// the state 1/2 lists, so the alarm is raised once per transition.
							alarmData.saveAlarm(vmId, "high", "虚拟机", "无法确定虚拟机状态", 
									"宿主机"+hostId+"心跳正常,虚拟机5分钟内无心跳，如果确定虚拟机不在了，则在虚拟机概要界面解锁后人工启动");
							
							grid.setAttribute(vmId,"vm.state","Long","-3");
							grid.setAttribute(vmId,"vm.optlock","String","99");
						}
					} else {
						// 虚拟机在线,但宿主机字段为空,数据出问题,将虚拟机状态置为"无法确定"
						log.error("虚拟机'"+vmId+"'出现脏数据,状态在线,但宿主机为空;将虚拟机加锁,状态置为'无法确定'状态");
						// Dirty data is locked without an alarm and without looking at the host
						// heartbeat.
						grid.setAttribute(vmId,"vm.state","Long","-3");
						grid.setAttribute(vmId,"vm.optlock","String","99");
					}
				} else {
					// 已加锁的虚拟机在30秒内恢复心跳则解锁
					if(nowaylockVmIdList.contains(vmId)){
						// Only a heartbeat under 30 s old unlocks the VM. A heartbeat between 30 s
						// and 300 s old leaves an existing lock in place.
						if(vmHeatTime!=null && (System.currentTimeMillis()-Long.parseLong(vmHeatTime))<30*1000){		
							grid.setAttribute(vmId,"vm.optlock","Long","0");
						}
					}
				}
			}
		} catch(Exception ex) {
			// The flag makes the next run skip its checks after fetching data.
			isLastError = true;
			log.error("虚拟机心跳检查处理异常:",ex);
		}
	}

	/**
	 * HA虚拟机发起申请
	 * 
	 * @param vmId        虚拟机id
	 * @param hostId      虚拟机宿主机id
	 */
	private void sendVmHaStartEvent(String vmId,String hostId) {
		// Posts an HA_START_VM event whose content map carries the keys vmId and hostId, through
		// the BaseEventUtil service fetched from the Activator.
		Map<String,Object> eventContent = new HashMap<String,Object>();
		eventContent.put("vmId", vmId);
		eventContent.put("hostId", hostId);
		
		BaseEventObject eventObject = new BaseEventObject("HA_START_VM", eventContent);
		BaseEventUtil eventUtilInstance = (BaseEventUtil)Activator.getService(BaseEventUtil.class.getName());
		eventUtilInstance.postEvent(eventObject);
	}
	
	/**
	 * 获取全部心跳信息
	 * 
	 * @param objType     对象类型:vm或host
	 * @return 返回心跳信息
	 */
	private Map<String,String> getAllHeartBeat(String objType) {
		// Any objType other than "vm" or "host" yields an empty map without querying the cache.
		String attrName = null;
		if("vm".equals(objType)) {
			attrName = "vm.hearttime";
		} else if("host".equals(objType)) {
			attrName = "host.hearttime";
		} else {
			return new HashMap<String,String>();
		}
		
		Map<String,String> heartMaps = new HashMap<String,String>();
		List<Map> heartTimeList = gridCache.searchAttribute(attrName);
		for (Map heartMap : heartTimeList) {
			String vmId = (String)heartMap.get("ID");
			String heartTime = (String)heartMap.get("ATTRVALUE");
			
			// The map goes from object ID to raw ATTRVALUE. If an ID appears twice, the later row
			// wins.
			heartMaps.put(vmId, heartTime);
		}
		
		return heartMaps;
	}
	
	/**
	 * 获得引用服务
	 */
	private void getRefrenceService() {
		// Each service is fetched only while its field is null, so a lookup that fails is retried
		// on the next run.
		if(grid==null){
			grid = (IGridData)Activator.getService(IGridData.class.getName());
		}
		if(gridCache==null){
			gridCache = (ICacheData)Activator.getService(ICacheData.class.getName());
		}
		if(alarmData==null){
			alarmData = (IAlarmData)Activator.getService(IAlarmData.class.getName());
		}
		if(sysCode==null){
			sysCode = (ISysCode)Activator.getService(ISysCode.class.getName());
		}
		
		if(grid==null || gridCache==null
				|| alarmData==null || sysCode==null){
			log.error("虚拟机心跳检测任务,获取依赖服务异常:sysCode="+sysCode+";"+"grid="+grid+";"
				+"alarmData="+alarmData+";"+"gridCache="+gridCache);
		}
	}
}
