/*
 * Stand-in for the platform's alarm service (IAlarmData) on the table sys_alarm. An open alarm has
 * RELIEVE_WAY 'none'; relieving sets 'auto' or 'manual' and the time.
 */
package com.grid.gridinfo.impl;

import com.grid.gridinfo.IAlarmData;
import com.platform.database.Store;
import com.platform.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AlarmData implements IAlarmData {

	public void saveAlarm(String objId, String alarmLevel, String objKind, String alarmType, String alarmContent) {
		Store.update("insert into sys_alarm (ID,OBJID,ALARM_LEVEL,OBJ_TYPE,ALARM_TYPE,ALARM_CONTENT,CREATE_TIME,RELIEVE_WAY)"
				+ " values (?,?,?,?,?,?,now(),'none')", SystemUtil.getUUID(), objId, alarmLevel, objKind, alarmType,
				alarmContent);
	}

	/** Updates the open alarm of the object and type, or raises it; refresh also renews its time. */
	public void saveAndupdateAlarm(String objId, String alarmLevel, String objKind, String alarmType,
			String alarmContent, boolean refresh) {
		int updated = Store.update("update sys_alarm set ALARM_LEVEL=?,ALARM_CONTENT=?"
				+ (refresh ? ",CREATE_TIME=now()" : "") + " where OBJID=? and ALARM_TYPE=? and RELIEVE_WAY='none'",
				alarmLevel, alarmContent, objId, alarmType);
		if (updated == 0) {
			saveAlarm(objId, alarmLevel, objKind, alarmType, alarmContent);
		}
	}

	public void autoRelieveAlarm(String objId, String alarmType) {
		Store.update("update sys_alarm set RELIEVE_WAY='auto',RELIEVE_TIME=now()"
				+ " where OBJID=? and ALARM_TYPE=? and RELIEVE_WAY='none'", objId, alarmType);
	}

	public List<Map> search(Map<String, Object> params) {
		List<Object> values = new ArrayList<Object>();
		return Store.rows("select * from sys_alarm where 1=1" + conditions(params, values)
				+ " order by CREATE_TIME desc", values.toArray());
	}

	public Map<String, Object> pageSearch(Map<String, Object> params, int start, int pageSize) {
		List<Object> values = new ArrayList<Object>();
		return Store.page("select * from sys_alarm where 1=1" + conditions(params, values)
				+ " order by CREATE_TIME desc", values.toArray(), start, pageSize);
	}

	public void updateAlarm(Map<String, Object> params) {
		Store.update("update sys_alarm set RELIEVE_TEXT=?,RELIEVE_TIME=?,RELIEVE_WAY=? where ID=?",
				params.get("RELIEVE_TEXT"), params.get("RELIEVE_TIME"), params.get("RELIEVE_WAY"), params.get("ID"));
	}

	/** alarm.id exact, alarm.objid and alarm.type as LIKE patterns, alarm.starttime/endtime on the time. */
	private static String conditions(Map<String, Object> params, List<Object> values) {
		StringBuilder where = new StringBuilder();
		String[][] filters = { { "alarm.id", " and ID=?" }, { "alarm.objid", " and OBJID like ?" },
				{ "alarm.type", " and ALARM_TYPE like ?" }, { "alarm.starttime", " and CREATE_TIME>=?" },
				{ "alarm.endtime", " and CREATE_TIME<=?" } };
		for (String[] filter : filters) {
			if (params.get(filter[0]) != null) {
				where.append(filter[1]);
				values.add(params.get(filter[0]));
			}
		}
		return where.toString();
	}
}
