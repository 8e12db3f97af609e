/*
 * Base for JDBC profiles: connections come from DriverManager with the configured URL and
 * properties and are positioned with useDatabase unless the name is null, empty or "(default)".
 * Runners are JDBCScriptRunner instances that call back into the protected session hooks
 * (currentDatabase, changeDatabase, sessionId, openTransactions, rollback, startScript, endScript
 * and the two flags), whose defaults suit a plain driver and which subclasses override.
 * executeScript with a database name opens its own runner, keeps it in ownSessions while it runs
 * so closeAllSessions can close it from another thread, and closes it in a finally block.
 */
package com.torvirix.dbrunner;

import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.dbrunner.table.JDBCTableOperator;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Database reached through a JDBC driver. Subclasses give the provider key and the vendor's
 * answers to the session questions of the runner (database list and switching, session id, open
 * transactions, validation and plans).
 */
public abstract class ADatabase implements Database {

	protected final DatabaseServerConfig config;
	/**
	 * Runners opened by executeScript, closed by closeAllSessions.
	 */
	private final Set<IScriptRunner> ownSessions = ConcurrentHashMap.newKeySet();

	protected ADatabase(DatabaseServerConfig config) {
		this.config = config;
	}

	@Override
	public String getServer() {
		return config.getServer();
	}

	@Override
	public String getUser() {
		return config.getUser();
	}

	@Override
	public String getPassword() {
		return config.getPassword();
	}

	@Override
	public String getUrl() {
		return config.getUrl();
	}

	@Override
	public boolean isUseAD() {
		return config.getUseAD();
	}

	@Override
	public String getServerLabel() {
		return config.getServerLabel();
	}

	@Override
	public String getUniqueProviderName() {
		// Example: provider "DB2", user "u" and connection URL U give "DB2:u@U"; with a null or
		// empty user the "u@" part is left out.
		return getDatabaseProvider() + ":" + (isEmpty(getUser()) ? "" : getUser() + "@") + getConnectionUrl();
	}

	/**
	 * The configured URL; vendors that build one from the server override this.
	 */
	@Override
	public String getConnectionUrl() {
		return getUrl();
	}

	@Override
	public Connection createConnection(String databaseName, Object credential) throws SQLException {
		// connectionUrl gets the database name so vendors can put it into the URL; the credential
		// argument is not used here.
		final Connection connection = DriverManager.getConnection(connectionUrl(databaseName), connectionProperties());
		try {
			if (!isDefault(databaseName)) {
				useDatabase(connection, databaseName);
			}
		} catch (SQLException e) {
			// A failed switch closes the new connection before rethrowing, so no half-positioned
			// connection leaks.
			connection.close();
			throw e;
		}
		return connection;
	}

	@Override
	public IScriptRunner createRunner(String databaseName, Object credential) throws SQLException {
		return new JDBCScriptRunner(this, createConnection(databaseName, credential));
	}

	@Override
	public List<String> getDatabases() throws SQLException {
		// Opens a connection on the login's database just for the query; try-with-resources closes
		// it.
		try (Connection connection = createConnection("", null)) {
			return listDatabases(connection);
		}
	}

	@Override
	public boolean checkConnection() {
		try (Connection connection = createConnection("", null)) {
			// isValid waits at most 10 seconds; a connect failure is also reported as false.
			return connection.isValid(10);
		} catch (SQLException e) {
			return false;
		}
	}

	@Override
	public void closeAllSessions() {
		// The concurrent key set lets runners be removed while iterating. A run still inside
		// executeScript sees its connection closed under it and then closes the runner again in
		// its own finally.
		for (final IScriptRunner runner : ownSessions) {
			ownSessions.remove(runner);
			runner.closeConnection();
		}
	}

	@Override
	public void executeScript(Reader scriptText, String databaseName, SQLOptions options) throws SQLException, Exception {
		executeScript(scriptText, databaseName, new ArrayList<>(), options);
	}

	@Override
	public void executeScript(Reader scriptText, String databaseName, List<IProgressReporter> reporter, SQLOptions options)
			throws SQLException, Exception {
		// The options object is passed as the credential argument.
		final IScriptRunner runner = createRunner(databaseName, options);
		ownSessions.add(runner);
		try {
			executeScript(scriptText, runner, databaseName, reporter, options);
		} finally {
			ownSessions.remove(runner);
			runner.closeConnection();
		}
	}

	@Override
	public void executeScript(Reader scriptText, IScriptRunner scriptRunner, String database, List<IProgressReporter> reporter,
			SQLOptions options) throws SQLException, Exception {
		// reportStarted comes before the database switch, so the finally block sends
		// reportFinished even when changeDatabase throws.
		reporter.forEach(r -> r.reportStarted(options));
		try {
			// The runner switches only when a real name is given and the session is not already
			// there.
			if (!isDefault(database) && !database.equals(scriptRunner.getCurrentDatabase())) {
				scriptRunner.changeDatabase(database);
			}
			scriptRunner.runScript(scriptText, reporter, options);
		} finally {
			// Cancelled is reported before finished.
			if (options.isCancelled()) {
				reporter.forEach(IProgressReporter::reportCancelled);
			}
			reporter.forEach(IProgressReporter::reportFinished);
		}
	}

	@Override
	public IDatabaseOperator getDatabaseOperator() {
		// Each call on the returned operator builds a new table operator through the overridable
		// factory.
		return this::createTableOperator;
	}

	protected ITableOperator createTableOperator() {
		return new JDBCTableOperator(this);
	}

	@Override
	public String toString() {
		return getLabel();
	}

	protected static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	protected static boolean isDefault(String databaseName) {
		// null, "" and "(default)" all mean keep the login's database.
		return isEmpty(databaseName) || DEFAULT_DATABASE.equals(databaseName);
	}

	/**
	 * The URL to connect with for the database.
	 */
	protected String connectionUrl(String databaseName) throws SQLException {
		return getConnectionUrl();
	}

	protected Properties connectionProperties() {
		final Properties properties = new Properties();
		if (config.getOptions() != null) {
			// Extra options go in first, so a non-empty configured user or password replaces a
			// "user" or "password" key from them.
			properties.putAll(config.getOptions());
		}
		if (!isEmpty(getUser())) {
			properties.setProperty("user", getUser());
		}
		if (!isEmpty(getPassword())) {
			properties.setProperty("password", getPassword());
		}
		return properties;
	}

	/**
	 * Positions a new connection on the database.
	 */
	protected void useDatabase(Connection connection, String databaseName) throws SQLException {
		connection.setCatalog(databaseName);
	}

	/**
	 * The server's databases, ["(default)"] for a server without a list.
	 */
	protected List<String> listDatabases(Connection connection) throws SQLException {
		// A new mutable list on each call.
		final List<String> databases = new ArrayList<>();
		databases.add(DEFAULT_DATABASE);
		return databases;
	}

	protected static List<String> queryList(Connection connection, String sql) throws SQLException {
		final List<String> result = new ArrayList<>();
		// Reads column 1 of every row; an SQL NULL becomes a null entry.
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				result.add(rs.getString(1));
			}
		}
		return result;
	}

	protected static String queryValue(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql)) {
			// Column 1 of the first row, or null when the query returns no rows.
			return rs.next() ? rs.getString(1) : null;
		}
	}

	protected static void execute(Connection connection, String sql) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	// Session questions of the runner.

	protected String currentDatabase(Connection connection) throws SQLException {
		return DEFAULT_DATABASE;
	}

	/**
	 * Switches the session to the database and returns the connection to go on with, which may
	 * be a new one.
	 */
	protected Connection changeDatabase(Connection connection, String databaseName, int openTransactions) throws SQLException {
		// The default keeps the same connection and ignores the transaction count; returning a
		// different connection makes the runner swap to it and close the old one.
		if (!isDefault(databaseName)) {
			useDatabase(connection, databaseName);
		}
		return connection;
	}

	protected String sessionId(Connection connection) throws SQLException {
		return null;
	}

	protected int openTransactions(Connection connection) throws SQLException {
		// Manual-commit mode counts as one open transaction, auto-commit as none.
		return connection.getAutoCommit() ? 0 : 1;
	}

	protected void rollback(Connection connection) throws SQLException {
		// With the default count the test passes only when auto-commit is off, so the ROLLBACK
		// statement branch is reached only when a subclass reports transactions under auto-commit.
		if (openTransactions(connection) > 0) {
			if (connection.getAutoCommit()) {
				execute(connection, "ROLLBACK");
			} else {
				connection.rollback();
			}
		}
	}

	/**
	 * True when the server has a session mode for parse-only runs (set up in startScript);
	 * otherwise batches are only prepared and described.
	 */
	protected boolean parsesOnlyInSession() {
		return false;
	}

	/**
	 * True for drivers that run only the first statement of an execute.
	 */
	protected boolean splitsOnSemicolon() {
		return false;
	}

	/**
	 * Called by the runner before the first batch, on the locked connection.
	 */
	protected void startScript(Connection connection, SQLOptions options) throws SQLException {
	}

	/**
	 * Called in the runner's finally block, and only while the connection is still open.
	 */
	protected void endScript(Connection connection, SQLOptions options) throws SQLException {
	}
}
