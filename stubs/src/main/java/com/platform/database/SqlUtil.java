/*
 * Stand-in for the platform's com.platform.database.SqlUtil: turns SQL with :name placeholders and a
 * value map into SQL with ? placeholders and the values in order.
 */
package com.platform.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlUtil {

	private static final Pattern NAME = Pattern.compile(":([A-Za-z_][A-Za-z0-9_]*)");

	private static final Pattern CONDITION = Pattern.compile("(?i)\\s+and\\s+[A-Za-z_.]+\\s*=\\s*:([A-Za-z_][A-Za-z0-9_]*)");

	private final String sql;

	private final Object[] values;

	private SqlUtil(String sql, Object[] values) {
		this.sql = sql;
		this.values = values;
	}

	public static SqlUtil builderSqlUtil(String insertSql, Map paramMap) {
		Matcher m = NAME.matcher(insertSql);
		StringBuffer text = new StringBuffer();
		List<Object> values = new ArrayList<Object>();
		while (m.find()) {
			values.add(paramMap.get(m.group(1)));
			m.appendReplacement(text, "?");
		}
		m.appendTail(text);
		return new SqlUtil(text.toString(), values.toArray());
	}

	static String dropAbsent(String sql, Map params) {
		Matcher m = CONDITION.matcher(sql);
		StringBuffer text = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(text, params.get(m.group(1)) == null ? "" : Matcher.quoteReplacement(m.group()));
		}
		m.appendTail(text);
		return text.toString();
	}

	public String sql() {
		return sql;
	}

	public Object[] values() {
		return values;
	}
}
