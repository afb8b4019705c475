/*
 * Stand-in for the platform's com.platform.database.DBAccessOperate: a JDBC statement wrapper (set
 * SQL and parameters, execute, page, batch, close). It works on the thread's transaction connection
 * when one is open, otherwise on its own auto-commit connection, released by close().
 */
package com.platform.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBAccessOperate {

	private Connection own;

	private PreparedStatement statement;

	private String sql;

	private Object[] parameters = new Object[0];

	public void setSQL(String sql) {
		closeStatement();
		this.sql = sql;
		this.parameters = new Object[0];
	}

	public void setParameters(Object[] params) {
		this.parameters = params == null ? new Object[0] : params.clone();
	}

	public void setString(int index, String value) {
		if (parameters.length < index) {
			Object[] grown = new Object[index];
			System.arraycopy(parameters, 0, grown, 0, parameters.length);
			parameters = grown;
		}
		parameters[index - 1] = value;
	}

	public void execute() {
		try {
			prepared(sql, parameters).execute();
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	public int executeUpdate() {
		try {
			return prepared(sql, parameters).executeUpdate();
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	public int executeUpdate(String sql) {
		setSQL(sql);
		return executeUpdate();
	}

	public ResultSet executeOnlineQuery() {
		try {
			return prepared(sql, parameters).executeQuery();
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	public void addBatch() {
		try {
			if (statement == null) {
				statement = connection().prepareStatement(sql);
			}
			bind(statement, parameters);
			statement.addBatch();
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	public void executeBatch() {
		try {
			if (statement != null) {
				statement.executeBatch();
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	public void clearBatch() {
		try {
			if (statement != null) {
				statement.clearBatch();
			}
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/** Rows start .. end-1 (start counts from 1) and the total as "count". */
	public Map executePageQuery(String sql, Object[] params, int start, int end) {
		Map<String, Object> page = new HashMap<String, Object>();
		try {
			List<Map> total = DataObjectHelper.convertMapWithList(
					prepared("select count(*) from (" + sql + ") page_total", params).executeQuery());
			page.put("count", total.get(0).values().iterator().next());
			Object[] limited = new Object[params.length + 2];
			System.arraycopy(params, 0, limited, 0, params.length);
			limited[params.length] = Math.max(start - 1, 0);
			limited[params.length + 1] = Math.max(end - start, 0);
			page.put("result", DataObjectHelper.convertMapWithList(
					prepared(sql + " limit ?, ?", limited).executeQuery()));
			return page;
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	/** The same with :NAME parameters; a condition "and X=:X" whose key is absent is left out. */
	public Map executePageQuery(String sql, Map params, int start, int end) {
		SqlUtil named = SqlUtil.builderSqlUtil(SqlUtil.dropAbsent(sql, params), params);
		return executePageQuery(named.sql(), named.values(), start, end);
	}

	public List<Map> query(String sql, Map params) {
		SqlUtil named = SqlUtil.builderSqlUtil(sql, params);
		try {
			return DataObjectHelper.convertMapWithList(prepared(named.sql(), named.values()).executeQuery());
		} catch (SQLException e) {
			throw failure(e);
		}
	}

	public void close() {
		closeStatement();
		if (own != null) {
			DatabaseUtil.giveBack(own);
			own = null;
		}
	}

	private PreparedStatement prepared(String text, Object[] params) throws SQLException {
		closeStatement();
		statement = connection().prepareStatement(text);
		bind(statement, params);
		return statement;
	}

	private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
	}

	private Connection connection() {
		Connection tx = DatabaseUtil.transactionConnection();
		if (tx != null) {
			return tx;
		}
		if (own == null) {
			own = DatabaseUtil.borrow();
		}
		return own;
	}

	private void closeStatement() {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				// nothing left to release
			}
			statement = null;
		}
	}

	private RuntimeException failure(SQLException e) {
		return new RuntimeException(e.getMessage() + " [" + sql + "]", e);
	}
}
