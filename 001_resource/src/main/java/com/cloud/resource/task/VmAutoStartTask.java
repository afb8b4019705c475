/*
 * Runs on a timer and, while at least one client session is registered, requests an HA start for
 * up to 200 VMs whose vm.state attribute is -10. Each start is an HA_START_VM event. Most are
 * posted asynchronously, with synchronous sends used to pace the batch. A VM gets a synchronous
 * send if it is every tenth VM, if more than five VMs held vm.optlock 7 at the last check, or if
 * it is the last VM of the batch.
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

public class VmAutoStartTask extends TimerTask{
    public static final Logger log = LoggerFactory.getLogger(VmAutoStartTask.class);
    private IGridData grid = null;

    @Override
    public void run() {
        try{
            if(MessageManager.sessionMap.isEmpty())
                return;
            getRefrenceService();
            // The limit caps one run at 200 VMs. Any VMs left over still have state -10 and are
            // found by later runs.
            String sql = "select ID from modelattribute where ATTRNAME='vm.state' and ATTRVALUE='-10' limit 200";
            List<Map> startWaitVmIdList = grid.searchData(null,sql);
            int autoVmCount = startWaitVmIdList.size();
            if(autoVmCount > 0) {
                log.info("本轮执行虚拟机自启动数："+autoVmCount);
            }
            //执行虚拟机启动
            int i =1;
            // This count is refreshed only after a synchronous send, so asynchronous sends in
            // between use the last measured value.
            int lastStartingCount = 0;
            for(Map vmIdMap:startWaitVmIdList){
                String vmId = (String)vmIdMap.get("ID");
                //最后一台虚拟机，执行同步启动
                if(i == autoVmCount){
                    this.startVmEvent(vmId,true);
                    return;
                } else {
                    //每第10台或启动中的虚拟机超过5台时同步启动
                    if(lastStartingCount > 5 || i % 10 == 0) {
                        this.startVmEvent(vmId,true);
                        //更新当前启动中的虚拟机数
                        List<Map> startingVmList = grid.searchAttribute("vm.optlock", "7");
                        lastStartingCount = startingVmList.size();
                    } else {
                        this.startVmEvent(vmId,false);
                    }
                }
                i++;
            }
        }catch(Exception ex){
            log.error("虚拟机自启动任务处理异常:",ex);
        }
    }

    /**
     * 发送虚拟机自启动事件
     * @param vmId 虚拟机ID
     * @param isSync 是否同步
     */
    private void startVmEvent(String vmId,boolean isSync) {
        Map<String,Object> eventContent = new HashMap<String,Object>();
        eventContent.put("vmId",vmId);
        BaseEventObject eventObject = new BaseEventObject("HA_START_VM", eventContent);
        // The event service is looked up on every call rather than cached.
        BaseEventUtil eventUtilInstance = (BaseEventUtil) Activator
                .getService(BaseEventUtil.class.getName());
        if(isSync) {
            log.info("同步，发送自启动虚拟机"+vmId);
            // Synchronous sends wait up to 20000 ms.
            eventObject.setSendEventTimeout(20000L);
            eventUtilInstance.sendEvent(eventObject);
        }else{
            log.info("异步，发送自启动虚拟机"+vmId);
            eventUtilInstance.postEvent(eventObject);
        }
    }

    private void getRefrenceService() {
        if (grid == null) {
            grid = (IGridData) Activator.getService(IGridData.class.getName());
        }
        // An unavailable grid service raises SystemException, which run catches and logs, so that
        // round sends nothing.
        if (grid == null) {
            throw new SystemException("无法取得依赖服:grid=" + grid);
        }
    }
}
