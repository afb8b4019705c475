/*
 * On each timer tick with at least one message session open, reads unrelieved HA alarms from
 * sys_alarm. It relieves those whose host or virtual machine has a cached heart time less than 5
 * seconds old. It then marks alarms of objects missing from modelelement as auto-relieved.
 * Services are resolved into fields and reused across ticks, and any exception ends the tick with
 * a log entry.
 */
package com.cloud.resource.task;

import com.communicate.nio.server.Activator;
import com.communicate.nio.server.MessageManager;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.ICacheData;
import com.grid.gridinfo.IGridData;
import com.platform.database.DBAccessOperate;
import com.platform.database.DatabaseUtil;
import com.system.SystemException;

import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自动解除告警任务
 * 1、定时查询数据库中未解除的告警
 * 2、判断告警对象的heartTime，是否有最近的心跳数据
 * 3、心跳恢复时自动解除对应告警，并解除已删除对象的告警。
 */
public class AlarmRelieveTask extends TimerTask {

    public static final Logger log = LoggerFactory.getLogger(AlarmRelieveTask.class);

    /**
     * 报警服务
     */
    private IAlarmData alarmData = null;
    /**
     * 内存服务
     */
    private ICacheData gridCache = null;
    /**
     * 数据库服务
     */
    private IGridData griddata = null;

    @Override
    public void run() {
        try {
            //得到相关的依赖服务类
            this.getRefrenceService();
            //判断连接
            if (MessageManager.sessionMap.isEmpty()) {
                return;
            }
            //查询未解除的HA相关告警
            String sql = "select id,objid,obj_type,alarm_type from sys_alarm where " +
                    "(alarm_type='主机宕机或失联' or alarm_type='主机心跳超时' or alarm_type='主机IP网络中断' or alarm_type='虚拟机宕机' " +
                    "or alarm_type='主机存活-IP网络中断' or alarm_type='HA恢复虚拟机失败' or alarm_type='无法确定虚拟机状态') " +
                    "and relieve_way='none'";
            List<Map> alarmList = this.griddata.searchData(null, sql);
            for (Map alarmMap : alarmList) {
                String alarmId = (String) alarmMap.get("ID");
                String objid = (String) alarmMap.get("OBJID");
                String objType = (String) alarmMap.get("OBJ_TYPE");
                String alarmType = (String) alarmMap.get("ALARM_TYPE");
                // Objects of any other type keep a null attribute name and are left alone.
                String searchAttrName = null;
                if ("主机".equals(objType)) {
                    searchAttrName = "host.hearttime";
                } else if ("虚拟机".equals(objType)) {
                    searchAttrName = "vm.hearttime";
                }
                if (searchAttrName != null) {
                    Map heartMap = this.gridCache.getAttribute(objid, searchAttrName);
                    // With no heart attribute in the cache the alarm stays for now and is checked
                    // again on the next tick.
                    if (heartMap == null)
                        continue;
                    String heartTime = (String) heartMap.get("ATTRVALUE");
                    if (heartTime != null) {
                        //5秒内有心跳则解除告警
                        if (System.currentTimeMillis() - Long.parseLong(heartTime) < 5000) {
                            this.alarmData.autoRelieveAlarm(objid, alarmType);
                            // The lock is reset only together with a relieve, so a virtual machine
                            // still without a recent heartbeat keeps its lock value.
                            if ("无法确定虚拟机状态".equals(alarmType)) {
                                //释放虚拟机的乐观锁
                                this.griddata.setAttribute(objid, "vm.optlock", "Long", "0");
                            }
                        }
                    }
                }

            }
            //对象不存在时，解除管理资源告警。
            String updateSql = "update sys_alarm set relieve_way='auto',relieve_time=now() where not EXISTS" +
                    "(select * from modelelement m where m.id=objid) " +
                    " and relieve_way='none'";
            // The update relieves unrelieved alarms of every type, not just the HA types above,
            // whenever no modelelement row has the alarm's objid. relieve_time comes from the
            // database clock.
            DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
            // A failure here gets its own log message and does not reach the outer handler, and
            // the connection is closed in finally either way.
            try {
                db.executeUpdate(updateSql);
            } catch (Exception e) {
                log.error("自动解除已删除对象的告警操作异常：", e);
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        } catch (Exception e) {
            log.error("告警自动解除任务处理异常:", e);
        }
    }

    /**
     * 得到相关服务类
     */
    private void getRefrenceService() {
        //得到服务的引用
        if (this.gridCache == null) {
            this.gridCache = (ICacheData) Activator.getService(ICacheData.class.getName());
        }
        if (this.alarmData == null) {
            this.alarmData = (IAlarmData) Activator.getService(IAlarmData.class.getName());
        }
        if (this.griddata == null) {
            this.griddata = (IGridData) Activator.getService(IGridData.class.getName());
        }
        // This exception is caught by run, so the tick ends with a log entry and the next tick
        // looks up only the services still missing.
        if (this.gridCache == null || this.alarmData == null || this.griddata == null)
            throw new SystemException("无法取得依赖服:griddata=" + this.griddata
                    + ";gridCache=" + this.gridCache + ";alarmData=" + this.alarmData);
    }
}
