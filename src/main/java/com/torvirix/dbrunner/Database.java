package com.torvirix.dbrunner;

import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * One configured server connection profile. It hands out connections and script runners, each
 * on a database of the server.
 */
public interface Database {

	/**
	 * The name getDatabases returns for servers without a database list; as a database name it
	 * means "do not switch".
	 */
	String DEFAULT_DATABASE = "(default)";

	/**
	 * The provider key: MSSQL, MYSQL, ORACLE, SQLITE, POSTGRES, JDBC or DB2.
	 */
	String getDatabaseProvider();

	String getServer();

	String getUser();

	String getPassword();

	String getUrl();

	boolean isUseAD();

	String getServerLabel();

	/**
	 * Stable across restarts: it is saved in the config and groups the databases of a run.
	 */
	String getUniqueProviderName();

	/**
	 * The server label when set, else the URL, else user@server.
	 */
	default String getLabel() {
		if (getServerLabel() != null && !getServerLabel().isBlank()) {
			return getServerLabel();
		}
		if (getUrl() != null && !getUrl().isBlank()) {
			return getUrl();
		}
		return (getUser() != null ? getUser() + "@" : "") + getServer();
	}

	/**
	 * A new connection on the database; "" or "(default)" keeps the login's database. The
	 * second argument is null or an SQLOptions.
	 */
	Connection createConnection(String databaseName, Object credential) throws SQLException;

	/**
	 * A runner on a new connection, positioned like createConnection.
	 */
	IScriptRunner createRunner(String databaseName, Object credential) throws SQLException;

	/**
	 * A mutable list of the server's databases, or ["(default)"] when it has no list.
	 */
	List<String> getDatabases() throws SQLException;

	boolean checkConnection();

	/**
	 * Closes the sessions this Database opened for itself; runners handed out stay open.
	 */
	void closeAllSessions();

	void executeScript(Reader scriptText, String databaseName, SQLOptions options) throws SQLException, Exception;

	void executeScript(Reader scriptText, String databaseName, List<IProgressReporter> reporter, SQLOptions options) throws SQLException, Exception;

	void executeScript(Reader scriptText, IScriptRunner scriptRunner, String database, List<IProgressReporter> reporter, SQLOptions options)
			throws SQLException, Exception;

	IDatabaseOperator getDatabaseOperator();

	/**
	 * The JDBC URL used to connect, without the password.
	 */
	String getConnectionUrl();
}
