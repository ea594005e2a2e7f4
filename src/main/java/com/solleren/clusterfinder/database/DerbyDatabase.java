/*
 * Wraps an embedded Derby database behind static methods sharing one data source set up by connect
 * and cleared by disconnect. Calls normally open a fresh connection and release it, but after
 * beginTransaction, getConnection returns that thread's connection and releaseConnection leaves it
 * open, so every update on the thread joins the transaction until commitTransaction or
 * rollbackTransaction closes it.
 */
package com.solleren.clusterfinder.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.derby.jdbc.EmbeddedDataSource;

/**
 * A very simple wrapper for an embedded instance of Apache JavaDB.
 */
public class DerbyDatabase {
	
	private static EmbeddedDataSource dataSource;
	public static String requestsTable = "APP.REQUESTS";
	public static String eventsTable = "APP.EVENTS";
	
	/**
	 * Null means the thread runs in auto-commit mode with short-lived connections.
	 */
	private static ThreadLocal<Connection> transactionConnection = new ThreadLocal<Connection>();
		
	/**
	 * A second call on the same thread throws rather than replacing the open connection.
	 */
	public static synchronized void beginTransaction() throws Exception {
		if (transactionConnection.get() != null) {
			throw new Exception("This thread is already in a transaction");
		}
		Connection connection = getConnection();
		connection.setAutoCommit(false);
		transactionConnection.set(connection);
	}
	
	public static void clearTables() throws SQLException {
		Connection connection = getConnection();
		try {
			update("DELETE FROM " + requestsTable);
			update("DELETE FROM " + eventsTable);
		} finally {
			releaseConnection(connection);
		}
	}
	
	public static void commitTransaction() throws Exception {
		if (transactionConnection.get() == null) {
			throw new Exception("Can't commit: this thread isn't currently in a transaction");
		}
		// The connection is closed after commit and dropped from the thread.
		Connection connection = transactionConnection.get();
		connection.commit();
		// Clearing the thread-local sends later calls on this thread back to fresh connections.
		transactionConnection.set(null);
		connection.close();
	}
	
	/**
	 * Each drop is tried separately and a missing-table state is swallowed, so dropping on a fresh
	 * database succeeds and one absent table doesn't block the other.
	 */
	public static void dropTables() throws SQLException {
		try {
			update("DROP TABLE " + requestsTable);
		} catch (SQLException e) {
			if (!isMissingTableError(e.getSQLState())) {
				throw e;
			}
		}
		try {
			update("DROP TABLE " + eventsTable);
		} catch (SQLException e) {
			if (!isMissingTableError(e.getSQLState())) {
				throw e;
			}
		}
	}
	
	/**
	 * The statement and result set stay open for the caller, who also owns the connection and must
	 * release it.
	 */
	public static ResultSet query(Connection connection, String sql) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		return statement.executeQuery();
	}
	
	public static int update(String sql) throws SQLException {
		Connection connection = getConnection();
		try {
			PreparedStatement statement = connection.prepareStatement(sql);
			return statement.executeUpdate();
		} finally {
			releaseConnection(connection);
		}
	}
	
	/**
	 * Inside a transaction every call returns the same connection; otherwise each opens a new one.
	 */
	public static Connection getConnection() throws SQLException {
		if (transactionConnection.get() != null) {
			return transactionConnection.get();
		} else {
			return dataSource.getConnection();
		}
	}
	
	public static void connect(String databaseName, String user, String password, boolean dropTables) 
		throws SQLException {
		
		// The data source must exist before the optional drops and schema creation can get
		// connections.
		initDataSource(databaseName, user, password);
		if (dropTables) {
			dropTables();
		}
		if (!tableExists("REQUESTS")) {
		}
		Connection connection = getConnection();
		try {
			SchemaInitializer.createIfMissing(connection);
		} finally {
			releaseConnection(connection);
		}
	}
	
	private static void initDataSource(String databaseName, String user, String password) {
		dataSource = new EmbeddedDataSource();
		dataSource.setDatabaseName(databaseName);
		dataSource.setUser(user);
		dataSource.setPassword(password);
		// Makes Derby create the database on first connection if it doesn't exist.
		dataSource.setCreateDatabase("create");
	}
	
	public static void enableStatementLogging() throws SQLException {
		update("CALL SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.language.logStatementText', 'true')");
	}
	
	/**
	 * Does nothing inside a transaction, keeping the shared connection open.
	 */
	public static void releaseConnection(Connection connection) throws SQLException {
		if (transactionConnection.get() == null) {
			connection.close();
		}
	}
	
	/**
	 * Only the calling thread's transaction is rolled back; errors are ignored, and connect must
	 * run again before new connections open.
	 */
	public static void disconnect() {
		try {
			Connection connection = transactionConnection.get();
			if (connection != null) {
				try {
					connection.rollback();
				} catch (Exception e1) {
					/* Ignore */		
				}
				try {
					connection.close();
				} catch (Exception e1) {
					/* Ignore */
				}
				transactionConnection.set(null);
			}
		} catch (Exception e) {
			/* Ignore */
		}
		dataSource = null;
	}
	
	/**
	 * Rolls back updates for the current transaction.
	 */
	public static void rollbackTransaction() throws Exception {
		if (transactionConnection.get() == null) {
			throw new Exception("Can't rollback: this thread isn't currently in a transaction");
		}
		Connection connection = transactionConnection.get();
		connection.rollback();
		transactionConnection.set(null);
		connection.close();
	}
	
	// Derby SQL states reported when the table to drop does not exist
	private static boolean isMissingTableError(String sqlState) {
		return sqlState.equals("42X05") || sqlState.equals("42Y55");
	}
	
	private static boolean tableExists(String tableName) throws SQLException {
		Connection connection = getConnection();
		try {
			// Searches only the APP schema for this exact name, so it must match Derby's stored
			// uppercase form.
			ResultSet tables = connection.getMetaData().getTables(null, "APP", tableName, null);
			return tables.next();
		} finally {
			releaseConnection(connection);
		}
	}
	
	
}
