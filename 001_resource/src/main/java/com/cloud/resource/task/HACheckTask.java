/*
 * Timer task that, on nodes where MessageManager allows HA, finds hosts whose host.state is -1 and
 * decides for each one from its last heartbeat time. When more than 270 seconds have passed since
 * that heartbeat, the host is set to state 2. Each of that host's vms in state 1 or 2 then gets a
 * high alarm, state -3 and optlock 99. Otherwise an HACHECK event carrying the host id is posted
 * for other handlers. The grid and alarm services are looked up lazily on the first run and kept
 * in fields.
 */
package com.cloud.resource.task;

import com.cloud.resource.impl.fun.HostInfo;
import com.communicate.nio.server.Activator;
import com.communicate.nio.server.MessageManager;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HA检测任务
 */
public class HACheckTask  extends TimerTask {
	
	public static final Logger log = LoggerFactory.getLogger(HACheckTask.class);
	private IGridData grid = null;
	IAlarmData alarmData = null;
	/**
	 * 270000 ms is 4.5 minutes, measured against the time elapsed since the host's last heartbeat.
	 */
	private 	static long haCheckContinuedTime = 270000L;		//270秒

	@Override
	public void run() {
		try {
			//此机器不属于管理集群节点，则不准HA切换
			if(MessageManager.isSessionNotSuitHa()){
				return;
			}
			getRefrenceService();
			List<Map> errorHostAttrList = this.grid.searchAttribute("host.state", "-1");
			//存在HA检测异常的主机
			for(Map heartMap : errorHostAttrList){
				String hostId = (String) heartMap.get("ID");
				long lastHeartTime = HostInfo.getHostHeartTime(hostId);
				// Example: a heartbeat 300 seconds ago gives 300000 > 270000, so the host is
				// marked; one 100 seconds ago posts another HACHECK event instead.
				if(((System.currentTimeMillis()-lastHeartTime)>haCheckContinuedTime)){
					grid.setAttribute(hostId, "host.state", "Long", "2");
					log.error("主机"+hostId+"在HA检测时段内一直处于存活状态,将主机改为'掉线'");
					List<Map<String, String>> vmList = this.grid.searchRes("vm.hostid", hostId);
					for(Map<String, String>  vmInfo : vmList){
						if("1".equals(vmInfo.get("vm.state")) || "2".equals(vmInfo.get("vm.state"))){
							String vmId = vmInfo.get("vm.id");
							alarmData.saveAlarm(vmId, "high","虚拟机","无法确定虚拟机状态", "系统无法确定虚拟机的运行状态，可能是由于其宿主主机"
									+ hostId + "管理网中断超过4分钟，也可能其agent服务被停止了。请通过virsh list命令确认，如果确定虚拟机不在了，则在虚拟机概要界面解锁后人工启动; 如果虚拟机在运行，当agent运行正常或管理网恢复后虚拟机状态将自动恢复。(手动重启agent命令:systemctl restart epcloud-agent)");
							grid.setAttribute(vmId, "vm.state", "Long", "-3");
							grid.setAttribute(vmId, "vm.optlock", "String", "99");
						}
					}
				}else{
					Map<String, Object> eventContent = new HashMap<String, Object>();
					eventContent.put("hostId", hostId);
					BaseEventObject eventObject = new BaseEventObject("HACHECK", eventContent);
					BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getService(BaseEventUtil.class.getName());
					eventUtilInstance.postEvent(eventObject);
				}
			}
		} catch (Exception e) {
			log.error("HA检测任务处理异常:", e);
		}
	}
	
	/**
	 * Throws SystemException while either service is unavailable; run catches and logs it, so
	 * nothing is checked until a later run finds both services.
	 */
	private void getRefrenceService(){
		if(grid == null){
			grid = (IGridData) Activator.getService(IGridData.class.getName());
		}
		if(alarmData == null){
			alarmData = (IAlarmData)Activator.getService(IAlarmData.class.getName());
		}
		if(grid == null || alarmData == null){
			throw new SystemException("无法取得依赖服:grid="+grid+";alarmData="+alarmData);
		}
	}
}
