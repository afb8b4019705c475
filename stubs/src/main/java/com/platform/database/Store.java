/*
 * Part of the database stand-in, used by the other stand-ins: runs one statement on the thread's
 * connection (see DatabaseUtil) and returns the rows, a page or the update count.
 */
package com.platform.database;

import java.util.List;
import java.util.Map;

public class Store {

	public static List<Map> rows(String sql, Object... params) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			db.setSQL(sql);
			db.setParameters(params);
			return DataObjectHelper.convertMapWithList(db.executeOnlineQuery());
		} finally {
			db.close();
		}
	}

	public static int update(String sql, Object... params) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			db.setSQL(sql);
			db.setParameters(params);
			return db.executeUpdate();
		} finally {
			db.close();
		}
	}

	public static Map page(String sql, Object[] params, int start, int pageSize) {
		DBAccessOperate db = DatabaseUtil.getDBAccess(DatabaseUtil.DBACCESS);
		try {
			return db.executePageQuery(sql, params, start, start + pageSize);
		} finally {
			db.close();
		}
	}
}
