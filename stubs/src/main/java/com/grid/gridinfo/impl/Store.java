/*
 * Part of the stand-ins for the platform's data services (com.grid.gridinfo): runs one statement on
 * the thread's connection (see DatabaseUtil) and returns the rows or the update count.
 */
package com.grid.gridinfo.impl;

import com.platform.database.DBAccessOperate;
import com.platform.database.DataObjectHelper;
import com.platform.database.DatabaseUtil;

import java.util.List;
import java.util.Map;

class Store {

	static List<Map> rows(String sql, Object... params) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			db.setSQL(sql);
			db.setParameters(params);
			return DataObjectHelper.convertMapWithList(db.executeOnlineQuery());
		} finally {
			db.close();
		}
	}

	static int update(String sql, Object... params) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			db.setSQL(sql);
			db.setParameters(params);
			return db.executeUpdate();
		} finally {
			db.close();
		}
	}

	static Map page(String sql, Object[] params, int start, int pageSize) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			return db.executePageQuery(sql, params, start, start + pageSize);
		} finally {
			db.close();
		}
	}
}
