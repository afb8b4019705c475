/*
 * Handles alarm events for a host. It reads the action, alarm type, content and level from the
 * event context. It then either records an alarm through the alarm-data service or auto-relieves
 * one. The outcome is reported through the event utility result: code "0" on success, or "1" with
 * the exception message on failure.
 */
package com.cloud.resource.listener;

import com.cloud.resource.active.Activator;
import com.event.BaseEventListener;
import com.event.BaseEventObject;
import com.event.BaseEventUtil;
import com.grid.gridinfo.IAlarmData;
import com.grid.gridinfo.IGridData;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 告警监听类
 */
public class AlarmListener implements BaseEventListener {
	public static final Logger log = LoggerFactory.getLogger(AlarmListener.class);
	
	IAlarmData alarmData = null;
	
	private IGridData grid = null;
	
	@Override
	public Map<String, Object> doWork(BaseEventObject event) {
		BaseEventUtil util  =(BaseEventUtil )Activator.getReferenceService(BaseEventUtil.class.getName());		
		try {
			//1.获取必要参数
			if(alarmData == null) {
				alarmData =(IAlarmData)Activator.getReferenceService(IAlarmData.class.getName());
			}
			if(grid == null) {
				grid =(IGridData)Activator.getReferenceService(IGridData.class.getName());
			}
			
			 //--主机ID号
			String hostname = event.getSourceID();
			Map<String,Object> content =event.getContext();
			 //--存储和解除
			String saveOrRelieve =(String)content.get("saveOrRelieve");
			//--告警类名
			String alarmType =(String)content.get("alarmType");
			//--告警内容
			String alarmContent =(String)content.get("alarmContent");
			// Content longer than 1990 characters is cut to its first 1989 by cutOutofValue, and
			// null content becomes an empty string.
			alarmContent = cutOutofValue(alarmContent, 1990);
			//--告警级别
			String alarmLevel = "medium";
			if(content.containsKey("alarmLevel")) {
				alarmLevel = (String)content.get("alarmLevel");
			}
			
			// An action other than save or relieve does nothing but still returns code "0".
			if("save".equals(saveOrRelieve)) {
				//--保存告警,如果主机正在修复，则不存告警
				boolean isMending = (Boolean)grid.getAttibuteValue(hostname, "host.ismending");
				if(!isMending) {
					alarmData.saveAlarm(hostname, alarmLevel, "主机", alarmType, alarmContent);	
				}
			} else if("relieve".equals(saveOrRelieve)) {
				//--解除告警
				alarmData.autoRelieveAlarm(hostname, alarmType);		
			}
			
			return util.getResult("0", "");
		}catch(Exception ex) {
			log.error("告警监听处理失败:", ex);
			return util.getResult("1", ex.getMessage());
		}
	}
	
	/**
	 * @Description: 内容超过指定长度时截取
	 * @param datavalue
	 * @param maxLenth
	 * @return
	 */
	private String cutOutofValue(Object datavalue,int maxLenth){
		String newValue = "";
		if(datavalue == null) return newValue;
		if(datavalue.toString().length()>maxLenth){
			// For a 2000-character value and maxLenth 1990, this keeps indices 0 to 1988, which is
			// 1989 characters.
			newValue = datavalue.toString().substring(0, maxLenth-1);
		}else{ 
			newValue = (String)datavalue;
		}
		return newValue;
	}

}
