/*
 * Stand-in for the platform's operation log (com.systemlog.SystemLogUtil), kept in the table
 * cloud_system_log. Inside an open transaction it writes on the transaction's connection.
 */
package com.systemlog;

import com.platform.database.Store;
import com.platform.util.SystemUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SystemLogUtil {

	private static final String[] EQUAL = { "HANDLERS_IP", "OPERATE_RESULT" };

	private static final String[] LIKE = { "HANDLERS", "OBJ_NAME", "OBJ_ID", "OPERATE_TYPE", "LOG_CONTENT" };

	public static String saveLog(Object handlers, Object objId, Object objName, Object handlersIp,
			String operateType, String content, String operateResult, String startid, String failureCause) {
		String id = SystemUtil.getUUID();
		Store.update("insert into cloud_system_log (ID,HANDLERS,OBJ_ID,OBJ_NAME,HANDLERS_IP,OPERATE_TYPE,LOG_CONTENT,"
				+ "OPERATE_RESULT,JOBSTARTID,FAILURE_CAUSE,RECORD_TIME) values (?,?,?,?,?,?,?,?,?,?,now())",
				id, text(handlers), text(objId), text(objName), text(handlersIp), operateType, content,
				operateResult, startid, failureCause);
		return id;
	}

	/** Sets the given columns of the entry named by ID, or else of those with the JOBSTARTID. */
	public static void updateLog(Map params) {
		List<Object> values = new ArrayList<Object>();
		StringBuilder set = new StringBuilder();
		for (String column : new String[] { "OPERATE_RESULT", "FAILURE_CAUSE", "OBJ_ID" }) {
			if (params.containsKey(column)) {
				set.append(set.length() == 0 ? "" : ",").append(column).append("=?");
				values.add(text(params.get(column)));
			}
		}
		if (params.containsKey("NEW_JOBSTARTID")) {
			set.append(set.length() == 0 ? "" : ",").append("JOBSTARTID=?");
			values.add(text(params.get("NEW_JOBSTARTID")));
		}
		if (set.length() == 0) {
			return;
		}
		String where;
		if (params.get("ID") != null) {
			where = " where ID=?";
			values.add(text(params.get("ID")));
		} else {
			where = " where JOBSTARTID=?";
			values.add(text(params.get("JOBSTARTID")));
		}
		if (params.containsKey("OLD_OPERATE_RESULT")) {
			where += " and OPERATE_RESULT=?";
			values.add(text(params.get("OLD_OPERATE_RESULT")));
		}
		Store.update("update cloud_system_log set " + set + where, values.toArray());
	}

	/** Turns a timed-out entry of the job into the given result. */
	public static void updateOuttimeLog(Map<String, String> params) {
		Store.update("update cloud_system_log set OPERATE_RESULT=?,FAILURE_CAUSE=? where JOBSTARTID=? and OPERATE_RESULT='5'",
				params.get("OPERATE_RESULT"), params.get("FAILURE_CAUSE"), params.get("JOBSTARTID"));
	}

	/** Entries whose columns equal every given value, newest first. */
	public static List<Map> search(Map params) {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("select * from cloud_system_log where 1=1");
		for (Object key : params.keySet()) {
			String column = String.valueOf(key);
			if (column.matches("[A-Z_]+")) {
				sql.append(" and ").append(column).append("=?");
				values.add(text(params.get(key)));
			}
		}
		sql.append(" order by RECORD_TIME desc");
		return Store.rows(sql.toString(), values.toArray());
	}

	/** One page (start counts from 1) of the entries matching the filters, newest first. */
	public static Map pageSearch(Map params, int start, int pageSize) {
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("select * from cloud_system_log where 1=1");
		for (String column : LIKE) {
			if (params.get(column) != null) {
				sql.append(" and ").append(column).append(" like ?");
				values.add(params.get(column));
			}
		}
		for (String column : EQUAL) {
			if (params.get(column) != null) {
				sql.append(" and ").append(column).append("=?");
				values.add(params.get(column));
			}
		}
		if (params.get("STARTTIME") != null) {
			sql.append(" and RECORD_TIME>=?");
			values.add(params.get("STARTTIME"));
		}
		if (params.get("ENDTIME") != null) {
			sql.append(" and RECORD_TIME<=?");
			values.add(params.get("ENDTIME"));
		}
		sql.append(" order by RECORD_TIME desc");
		return Store.page(sql.toString(), values.toArray(), start, pageSize);
	}

	private static String text(Object value) {
		return value == null ? null : String.valueOf(value);
	}
}
