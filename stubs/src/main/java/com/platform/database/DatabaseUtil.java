/*
 * Stand-in for the platform's database access module (com.platform.database.DatabaseUtil): JDBC
 * connections to the program's MariaDB. A transaction started on a thread binds one connection to
 * that thread; every DBAccessOperate on the thread uses it until commit or rollback.
 */
package com.platform.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DatabaseUtil {

	public static final String DBACCESS = "DBAccess";

	public static final String TRANSWORD = "TRANSWORD";

	private static String url;

	private static String user;

	private static String password;

	private static final ConcurrentLinkedQueue<Connection> idle = new ConcurrentLinkedQueue<Connection>();

	static final ThreadLocal<TransactionManager> current = new ThreadLocal<TransactionManager>();

	public static void init(String jdbcUrl, String jdbcUser, String jdbcPassword) {
		url = jdbcUrl;
		user = jdbcUser;
		password = jdbcPassword;
	}

	public static DBAccessOperate getDBAccess(String name) {
		return url == null ? null : new DBAccessOperate();
	}

	public static ITransactionManager getTransaction(String transWord) {
		return new TransactionManager();
	}

	/** The connection of the thread's open transaction, or null. */
	static Connection transactionConnection() {
		TransactionManager t = current.get();
		return t == null ? null : t.connection;
	}

	static Connection borrow() {
		Connection c;
		while ((c = idle.poll()) != null) {
			try {
				if (c.isValid(2)) {
					c.setAutoCommit(true);
					return c;
				}
			} catch (SQLException e) {
				// dropped below
			}
			close(c);
		}
		try {
			return DriverManager.getConnection(url, user, password);
		} catch (SQLException e) {
			throw new RuntimeException("数据库连接失败:" + e.getMessage(), e);
		}
	}

	static void giveBack(Connection c) {
		if (c != null) {
			idle.offer(c);
		}
	}

	static void close(Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			// already gone
		}
	}
}
