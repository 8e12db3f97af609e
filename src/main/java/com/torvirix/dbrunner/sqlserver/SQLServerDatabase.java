/*
 * Connects to SQL Server and adapts session handling to it: the URL is taken as configured or
 * built from the server name, login properties are passed only when the URL is built and
 * integrated security is off, and T-SQL queries report databases, session id and transaction
 * count. startScript and endScript must be called as a pair with the same options, since each
 * turns on a session SET that the other turns off.
 */
package com.torvirix.dbrunner.sqlserver;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.SQLPlanType;
import com.torvirix.dbrunner.table.ITableOperator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

/**
 * SQL Server through mssql-jdbc.
 */
public class SQLServerDatabase extends ADatabase {

	public static final String PROVIDER = "MSSQL";

	private final SQLServerDatabaseConfig sqlServerConfig;

	public SQLServerDatabase(SQLServerDatabaseConfig config) {
		super(config);
		this.sqlServerConfig = config;
	}

	@Override
	public String getDatabaseProvider() {
		return PROVIDER;
	}

	/**
	 * The configured URL, or one built from the server, which may be written host\instance,
	 * host:port or host,port.
	 */
	@Override
	public String getConnectionUrl() {
		if (!isEmpty(getUrl())) {
			return getUrl();
		}
		return "jdbc:sqlserver://" + getServer().trim().replace(',', ':') + (isUseAD() ? ";integratedSecurity=true" : "");
	}

	@Override
	protected Properties connectionProperties() {
		final Properties properties = new Properties();
		// A configured URL or an integrated login gets none of the base login properties; only the
		// application name is then added when set.
		if (isEmpty(getUrl()) && !isUseAD()) {
			properties.putAll(super.connectionProperties());
		}
		// An empty or null application name adds no property.
		if (!isEmpty(sqlServerConfig.getApplicationName())) {
			properties.setProperty("applicationName", sqlServerConfig.getApplicationName());
		}
		return properties;
	}

	@Override
	protected List<String> listDatabases(Connection connection) throws SQLException {
		// Lists only databases in state 0 that the login may access, sorted by name.
		return queryList(connection, "SELECT name FROM sys.databases WHERE state = 0 AND HAS_DBACCESS(name) = 1 ORDER BY name");
	}

	/**
	 * The driver follows USE statements of the session.
	 */
	@Override
	protected String currentDatabase(Connection connection) throws SQLException {
		return connection.getCatalog();
	}

	@Override
	protected String sessionId(Connection connection) throws SQLException {
		return queryValue(connection, "SELECT @@SPID");
	}

	@Override
	protected int openTransactions(Connection connection) throws SQLException {
		// @@TRANCOUNT counts nested BEGIN TRANSACTIONs, so the result may be greater than 1.
		return Integer.parseInt(queryValue(connection, "SELECT @@TRANCOUNT"));
	}

	@Override
	protected void rollback(Connection connection) throws SQLException {
		// The guard keeps ROLLBACK from raising an error when no transaction is open.
		execute(connection, "IF @@TRANCOUNT > 0 ROLLBACK TRANSACTION");
	}

	@Override
	protected boolean parsesOnlyInSession() {
		return true;
	}

	/**
	 * Each SET must be alone in its batch.
	 */
	@Override
	protected void startScript(Connection connection, SQLOptions options) throws SQLException {
		// Only one mode is set: parse-only takes precedence over any plan type, and with neither
		// nothing is executed.
		if (options.isParseOnly()) {
			execute(connection, "SET PARSEONLY ON");
		} else if (options.getPlanType() == SQLPlanType.ESTIMATED) {
			execute(connection, "SET SHOWPLAN_XML ON");
		} else if (options.getPlanType() == SQLPlanType.ACTUAL) {
			execute(connection, "SET STATISTICS XML ON");
		}
	}

	@Override
	protected void endScript(Connection connection, SQLOptions options) throws SQLException {
		// Follows the same order of checks as startScript, so the same options turn off exactly
		// the SET that was turned on.
		if (options.isParseOnly()) {
			execute(connection, "SET PARSEONLY OFF");
		} else if (options.getPlanType() == SQLPlanType.ESTIMATED) {
			execute(connection, "SET SHOWPLAN_XML OFF");
		} else if (options.getPlanType() == SQLPlanType.ACTUAL) {
			execute(connection, "SET STATISTICS XML OFF");
		}
	}

	@Override
	protected ITableOperator createTableOperator() {
		return new SQLServerTableOperator(this);
	}
}
