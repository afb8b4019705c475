/*
 * Stand-in for the platform's com.platform.database.ITransactionManager: start, commit and roll back
 * the thread's database transaction.
 */
package com.platform.database;

public interface ITransactionManager {

	void start();

	void commit();

	void rollback();
}
