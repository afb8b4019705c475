/*
 * Stand-in for the platform's alarm service com.grid.gridinfo.IAlarmData (table sys_alarm).
 */
package com.grid.gridinfo;

import java.util.List;
import java.util.Map;

public interface IAlarmData {

	void autoRelieveAlarm(String objId, String alarmType);

	Map<String, Object> pageSearch(Map<String, Object> params, int start, int pageSize);

	void saveAlarm(String objId, String alarmLevel, String objKind, String alarmType, String alarmContent);

	void saveAndupdateAlarm(String objId, String alarmLevel, String objKind, String alarmType, String alarmContent,
			boolean flag);

	List<Map> search(Map<String, Object> params);

	void updateAlarm(Map<String, Object> params);
}
