/*
 * Decorator that pairs a Database with its RunnerServerConfig. Every Database method forwards
 * unchanged to the wrapped instance, so connections, runners and script execution behave as on it.
 * getConfig and getDb expose the attached configuration and the wrapped original. Only toString
 * adds behaviour, building a user@server label.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.IDatabaseOperator;
import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.database.RunnerServerConfig;

import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

public class DatabaseFromConfig implements Database
{
	private final Database db;
	private final RunnerServerConfig config;

	/**
	 * Package-private, so instances are created within this package; neither argument is checked
	 * for null.
	 */
	DatabaseFromConfig(final Database db,
			final RunnerServerConfig config)
	{
		this.db = db;
		this.config = config;
	}

	@Override
	public String getDatabaseProvider()
	{
		return this.db.getDatabaseProvider();
	}

	@Override
	public String getServer()
	{
		return this.db.getServer();
	}

	@Override
	public String getUser()
	{
		return this.db.getUser();
	}

	@Override
	public String getPassword()
	{
		return this.db.getPassword();
	}

	@Override
	public String getUrl()
	{
		return this.db.getUrl();
	}

	@Override
	public boolean isUseAD()
	{
		return this.db.isUseAD();
	}

	@Override
	public String getServerLabel()
	{
		return this.db.getServerLabel();
	}

	@Override
	public String getUniqueProviderName()
	{
		return this.db.getUniqueProviderName();
	}

	@Override
	public Connection createConnection(final String databaseName, final Object credential) throws SQLException
	{
		return this.db.createConnection(databaseName, credential);
	}

	@Override
	public void executeScript(final Reader scriptText, final String databaseName, final SQLOptions options) throws SQLException, Exception
	{
		this.db.executeScript(scriptText, databaseName, options);
	}

	@Override
	public void executeScript(final Reader scriptText, final String databaseName, final List<IProgressReporter> reporter, final SQLOptions options) throws SQLException, Exception
	{
		this.db.executeScript(scriptText, databaseName, reporter, options);
	}

	/**
	 * Runners, connections and script execution all come from the wrapped database; nothing from
	 * the config is applied here.
	 */
	@Override
	public IScriptRunner createRunner(final String databaseName, final Object credential) throws SQLException
	{
		return this.db.createRunner(databaseName, credential);
	}

	@Override
	public boolean checkConnection()
	{
		return this.db.checkConnection();
	}

	@Override
	public List<String> getDatabases() throws SQLException
	{
		return this.db.getDatabases();
	}

	@Override
	public void closeAllSessions()
	{
		this.db.closeAllSessions();
	}

	/**
	 * An existing runner is forwarded as given, along with the database name, reporters and
	 * options.
	 */
	@Override
	public void executeScript(final Reader scriptText, final IScriptRunner scriptRunner, final String database, final List<IProgressReporter> reporter,
			final SQLOptions options) throws SQLException, Exception
	{
		this.db.executeScript(scriptText, scriptRunner, database, reporter, options);
	}

	public RunnerServerConfig getConfig()
	{
		return this.config;
	}

	@Override
	public IDatabaseOperator getDatabaseOperator()
	{
		return this.db.getDatabaseOperator();
	}

	/**
	 * Returns the wrapped instance for callers that need the undecorated database.
	 */
	public Database getDb()
	{
		return this.db;
	}

	@Override
	public String toString()
	{
		final String username = this.db.getUser();
		final String server = this.db.getServer();
		// The URL goes to StringUtils.isBlank together with a fallback label. User "sa" and server
		// "db1" give "sa@db1", a null user gives just "db1", and both null fall back to Object's
		// default text.
		return StringUtils.isBlank(this.db.getUrl(),
				username == null && server == null ? super.toString()
						: (username != null ? username + "@" : "") + server);
	}

	@Override
	public String getConnectionUrl()
	{
		return this.db.getConnectionUrl();
	}
}
