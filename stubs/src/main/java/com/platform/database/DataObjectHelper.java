/*
 * Stand-in for the platform's com.platform.database.DataObjectHelper: reads a ResultSet into one map
 * per row, keyed by the upper-case column label, with String values.
 */
package com.platform.database;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataObjectHelper {

	public static List<Map> convertMapWithList(ResultSet rs) {
		List<Map> rows = new ArrayList<Map>();
		try {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					row.put(meta.getColumnLabel(i).toUpperCase(), rs.getString(i));
				}
				rows.add(row);
			}
			rs.close();
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
		return rows;
	}
}
