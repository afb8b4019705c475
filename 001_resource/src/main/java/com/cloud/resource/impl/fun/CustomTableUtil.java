/*
 * Stores and reads per-type column selections held as flag rows in sys_dict. updateCustomTable
 * sets every row of a type to 0, then sets 1 on the rows whose ids are the remaining keys of
 * filterData. searchCustomTable returns the rows of a type that have a given value, merged into
 * one id-to-value map. Each call opens its own database access and closes it in a finally block.
 */
package com.cloud.resource.impl.fun;

import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomTableUtil {
	/**
	 * A missing or empty type defaults to vm_table. Only for vm_table do the other keys become ids
	 * to set to 1; for any other type only the reset runs. Example: {name, ip} gives "... AND
	 * (id=? or id=?)" with arguments [vm_table, name, ip].
	 */
	public static void updateCustomTable(Map<String, Object> filterData) {
		String type = "";
		if(!"".equals((String) filterData.get("type")) && (String) filterData.get("type") != null) {
			type = (String) filterData.get("type");
		} else {
			type = "vm_table"; 
		}
		// Removes the type key, which changes the caller's map, so it is not turned into an id
		// condition.
		filterData.remove("type");
		Object[] args = { type };
		List<Object> updateArgs = new ArrayList<Object>();
		updateArgs.add(type);
		String initUpdateSql =  "UPDATE sys_dict SET value=0 WHERE type=?";
		String updateSql = "UPDATE sys_dict SET value=1 WHERE sys_dict.type=? AND ";
		if("vm_table".equals(type)){
			String conditionSql = "";
			if (filterData != null && !filterData.isEmpty()) {
				for (Object key : filterData.keySet()) {
					conditionSql += "id=? or ";
					updateArgs.add(key);
				}
				// Drops the trailing " or " (four characters) left by the loop.
				conditionSql=conditionSql.substring(0,conditionSql.length()-4);
				updateSql = updateSql+"("+ conditionSql +")";
			}
		}
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			db.setSQL(initUpdateSql);
			db.setParameters(args);
			db.execute();
			
			// More than one argument means at least one id was added; otherwise the type is only
			// reset to 0.
			if (updateArgs.size() > 1) {
				db.setSQL(updateSql);
				db.setParameters(updateArgs.toArray());
				db.execute();
			}
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Returns a list holding at most one map of ID to VALUE, or an empty list when nothing
	 * matches; duplicate ids keep the last value read.
	 */
	public static List<Map<String, String>> searchCustomTable(String type, String flag) {
		Object[] args = { type,flag};
		String selectSql = "SELECT ID, VALUE FROM sys_dict WHERE type = ? AND value = ?";
		List<Map> resMapList = null;
		List resList = new ArrayList();
		HashMap crrentMap = new HashMap();
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			resMapList = queryListWith(db, args, selectSql);
			for (Map map:resMapList){
				crrentMap.put(map.get("ID"), map.get("VALUE"));
			}
			if (crrentMap != null && crrentMap.size() > 0 && resMapList.size() > 0 ) {
				resList.add(crrentMap);
			}
			return resList;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
	
	/**
	 * Runs the query on the caller's access and converts the rows to maps; the caller stays
	 * responsible for closing the access.
	 */
	private static List<Map> queryListWith(DBAccessOperate db, Object[] args,
			String sql) {
		db.setSQL(sql);
		db.setParameters(args);
		ResultSet rs = db.executeOnlineQuery();
		return DataObjectHelper.convertMapWithList(rs);
	}
}
