/*
 * Searches alarms and clears them by hand through the IAlarmData service taken from the registry.
 * searchAlarms turns request parameters into query filters, fetches either all matches or one
 * page, and maps each database row to front-end keys. modifyAlarm checks that the alarm exists,
 * then writes the clearing text, time and way. Both methods change the caller's map in place. On a
 * failure inside their try blocks they log the error, write a system-log entry with status "1" and
 * throw a SystemException carrying the original message.
 */
package com.cloud.resource.impl;

import com.cloud.resource.IAlarm;
import com.cloud.resource.active.Activator;
import com.cloud.resource.util.DataUtil;
import com.cloud.resource.util.ResParamUtil;
import com.grid.gridinfo.IAlarmData;
import com.platform.util.SystemUtil;
import com.system.SystemException;
import com.systemlog.SystemLogUtil;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmImpl implements IAlarm {

    private static final Logger logger = LoggerFactory.getLogger(AlarmImpl.class);

    @Override
    public Map<String, Object> searchAlarms(Map<String,Object> params) {
        IAlarmData alarm = (IAlarmData) Activator.getReferenceService(com.grid.gridinfo.IAlarmData.class.getName());
        Map<String, Object> resMap = new HashMap<String, Object>();
        List<Map> result = new LinkedList<Map>();
        // 校验参数
        for (String  key : params.keySet()) {
            // Only these two text filters pass through checkSqlParam, and its return value
            // replaces the request value before it is used in a LIKE pattern.
            if ("alarm.objid".equals(key) || "alarm.type".equals(key)) {
                params.put(key, SystemUtil.checkSqlParam(
                        (String) params.get(key)));
            }
        }
        // Wraps the value in % so it matches anywhere in the field; for example, "vm01" becomes
        // "%vm01%".
        if (params.containsKey("alarm.objid")) {
            params.put("alarm.objid", new StringBuilder("%").append(
                    params.get("alarm.objid")).append("%").toString());
        }
        if (params.containsKey("alarm.type")) {
            params.put("alarm.type", new StringBuilder("%").append(
                    params.get("alarm.type")).append("%").toString());
        }
        // checkDate validates the value under the given label, and a Timestamp replaces it for the
        // query. These checks run before the try, so their failures skip the system log.
        if (params.containsKey("alarm.starttime")) {
            Date startTime = ResParamUtil.checkDate("开始时间",
                    params.get("alarm.starttime"));
            params.put("alarm.starttime", new java.sql.Timestamp(startTime
                    .getTime()));
        }
        if (params.containsKey("alarm.endtime")) {
            Date endTime = ResParamUtil.checkDate("结束时间",
                    params.get("alarm.endtime"));
            params.put("alarm.endtime", new java.sql.Timestamp(endTime
                    .getTime()));
        }
        // The operator name and address are taken out so they are not used as query filters, and
        // they are kept for the failure log entry.
        Object handlersIp = params.remove("handlers_ip");
        Object handlers = params.remove("handlers");
        try {
            if (params.containsKey("isfindPage")) {
                // 此参数存在时查询全部告警，不存在时分页查询
                // 删除此参数
                params.remove("isfindPage");
                result = alarm.search(params);
                resMap.put("dataCount", result.size());
            } else {
                // The start position must be 1 to 1000000000 and the page size 1 to 30. Both keys
                // are then removed, so pageSearch receives them only as arguments.
                ResParamUtil.checkIntegerParam("分页起始位置", params.get(
                        "page.startnum"), 1, 1000000000);
                ResParamUtil.checkIntegerParam("每页数量", params
                        .get("page.everypagenum"), 1, 30);
                int startnum = Integer.valueOf(params.get("page.startnum")
                        .toString());
                int pagenum = Integer.valueOf(params.get("page.everypagenum")
                        .toString());
                params.remove("page.startnum");
                params.remove("page.everypagenum");
 
                resMap = alarm.pageSearch(params, startnum, pagenum);
                result = (List<Map>) resMap.get("result");
                // The paged total comes back as "count" and is copied to "dataCount", so both
                // branches return the total under the same key.
                resMap.put("dataCount", resMap.get("count"));
            }
            List<Map<String, Object>> list = new LinkedList<Map<String, Object>>();
            // 按前端字段放入map
            for (Map<String, Object> map : result) {
                Map<String, Object> temp = new HashMap<String, Object>();
                temp.put("alarm.id", (String) map.get("ID"));
                temp.put("alarm.type", (String) map.get("ALARM_TYPE"));
                temp.put("alarm.level",(String)map.get("ALARM_LEVEL"));
                temp.put("alarm.objid", (String) map.get("OBJID"));
                temp.put("alarm.obj.type", (String) map.get("OBJ_TYPE"));
                temp.put("alarm.content", (String) map.get("ALARM_CONTENT"));
                temp.put("alarm.create.time", (String) map.get("CREATE_TIME"));
                temp.put("alarm.relieve.time", (String) map.get("RELIEVE_TIME"));
                temp.put("alarm.relieve.way", (String) map.get("RELIEVE_WAY"));
                temp.put("alarm.relieve.record", (String) map.get("RELIEVE_TEXT"));
                list.add(temp);
            }
            resMap.put("result", list);
            
                List<Map<String, String>> resList = (List<Map<String, String>>)resMap.get("result");
                // The front-end rows pass through addNametoResInfo, and its result replaces them
                // under "result".
                resMap.put("result", DataUtil.addNametoResInfo(resList));
            return resMap;
        } catch (Exception e) {
            logger.error("查询告警业务层异常：",e);
            String errorInfo = e.getMessage() != null ?e.getMessage():SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(
                    handlers, "",
                    "", handlersIp,
                    "查询告警", "实际参数：" + params.toString(), "1",
                    "", errorInfo);

            throw new SystemException(e.getMessage());
        }
    }

    @Override
    public Map<String, String> modifyAlarm(Map<String,Object> params) {
        String id="";
        String record="";
        String handlers="";
        String handlers_ip="";
        try {
            handlers = (String) params.get("handlers");
            handlers_ip = (String) params.get("handlers_ip");

            id = (String) params.get("alarm.id");
            record = (String) params.get("alarm.relieve.record");
            // 校验参数
            ResParamUtil.checkNotNullParam("告警编号", id);
            // A null record is allowed. Otherwise its trimmed length must be at most 200
            // characters.
            if(record!=null&&record.trim().length()>200)
                throw new SystemException("解除过程说明:长度不超过200个字符");

            // 创建连接
            IAlarmData alarm = (IAlarmData) Activator
                    .getReferenceService(com.grid.gridinfo.IAlarmData.class
                            .getName());
            // 检查是否存在此告警编号
            List<Map> map = alarm.search(params);
            // The existence check uses the whole request map as search filters, and a null or
            // empty list means no alarm matched.
            if (map == null || map.isEmpty()) {
                throw new SystemException("告警编号不存在");
            }
            
            // RELIEVE_TEXT joins the operator name and the submitted record into one note. A
            // missing record appears in it as the text "null".
            params.put("RELIEVE_TEXT", "该告警由" + handlers + "解除,解除说明:"
                    + params.get("alarm.relieve.record"));
            params.put("RELIEVE_TIME", new java.sql.Timestamp(System
                    .currentTimeMillis()));
            params.put("RELIEVE_WAY",
                    "manual");
            // The upper-case keys are added next to the request keys, so updateAlarm receives both
            // sets.
            params.put("ID", id);
            alarm.updateAlarm(params);

            SystemLogUtil.saveLog(handlers, id, id,
                    handlers_ip, "解除告警",
                    "实际参数：" + params.toString(), "0", "", "");

        } catch (Exception e) {
            logger.error("解除告警业务层异常：",e);
            String errorInfo = e.getMessage() != null ?e.getMessage():SystemUtil.getStackTrace(e);
            SystemLogUtil.saveLog(handlers, id,
                    id, handlers_ip, "解除告警",
                    "实际参数：" + params.toString(), "1", "", errorInfo);
            throw new SystemException(e.getMessage());
        }
        // Success returns null, so callers get no data back.
        return null;
    }

 
}
