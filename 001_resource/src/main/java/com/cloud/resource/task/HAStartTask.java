/*
 * Timer task that, on nodes where MessageManager allows HA, lists each vm whose vm.state is -1 and
 * posts one HA_START_VM event carrying that vm's id. Restarting the vm is left to whatever handles
 * that event. The grid service is looked up lazily and kept in a field. If the service can't be
 * found, the run throws, logs the error and posts nothing.
 */
package com.cloud.resource.task;

import com.communicate.nio.server.Activator;
import com.communicate.nio.server.MessageManager;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IGridData;
import com.system.SystemException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HA启动任务
 */
public class HAStartTask  extends TimerTask {
	
	public static final Logger log = LoggerFactory.getLogger(HAStartTask.class);
	private IGridData grid = null;

	@Override
	public void run() {
		try {
			//此机器不属于管理集群节点，则不准HA切换
			if(MessageManager.isSessionNotSuitHa()){
				return;
			}
			getRefrenceService();
			List<Map> errorVmAttrList = this.grid.searchAttribute("vm.state", "-1");
			for(Map vmMap : errorVmAttrList){
				String vmId =  (String) vmMap.get("ID");
				
				Map<String, Object> eventContent = new HashMap<String, Object>();
				eventContent.put("vmId", vmId);
				BaseEventObject eventObject = new BaseEventObject("HA_START_VM", eventContent);
				// The event service is fetched again for each vm rather than kept in a field.
				BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator.getService(BaseEventUtil.class.getName());
				eventUtilInstance.postEvent(eventObject);
			}
		} catch (Exception e) {
			log.error("HA检测任务处理异常:", e);
		}
	}

	private void getRefrenceService(){
		if(grid == null){
			grid = (IGridData) com.communicate.nio.server.Activator.getService(IGridData.class.getName());
		}
		if(grid == null){
			throw new SystemException("无法取得依赖服:grid="+grid);
		}
	}
}
