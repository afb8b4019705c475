/*
 * Stand-in for the platform's transaction manager: binds one connection to the thread between
 * start and commit/rollback. A start inside an open transaction joins it; rollback without a start
 * does nothing.
 */
package com.platform.database;

import java.sql.Connection;
import java.sql.SQLException;

class TransactionManager implements ITransactionManager {

	Connection connection;

	public void start() {
		if (connection != null || DatabaseUtil.current.get() != null) {
			return;
		}
		connection = DatabaseUtil.borrow();
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			end();
			throw new RuntimeException(e);
		}
		DatabaseUtil.current.set(this);
	}

	public void commit() {
		if (connection == null) {
			return;
		}
		try {
			connection.commit();
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage(), e);
		} finally {
			end();
		}
	}

	public void rollback() {
		if (connection == null) {
			return;
		}
		try {
			connection.rollback();
		} catch (SQLException e) {
			// the connection is dropped below
		} finally {
			end();
		}
	}

	private void end() {
		DatabaseUtil.current.remove();
		DatabaseUtil.giveBack(connection);
		connection = null;
	}
}
