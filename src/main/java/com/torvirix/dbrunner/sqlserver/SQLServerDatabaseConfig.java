package com.torvirix.dbrunner.sqlserver;

import com.torvirix.dbrunner.DatabaseServerConfig;

/**
 * A SQL Server connection: a URL, or a server with user and password or integrated security.
 */
public class SQLServerDatabaseConfig extends DatabaseServerConfig {

	private String applicationName;

	public SQLServerDatabaseConfig(String url, String serverLabel) {
		this.databaseProvider = SQLServerDatabase.PROVIDER;
		this.url = url;
		this.serverLabel = serverLabel;
	}

	public SQLServerDatabaseConfig(String server, String user, String password, boolean integratedSecurity, String serverLabel) {
		this.databaseProvider = SQLServerDatabase.PROVIDER;
		this.server = server;
		this.user = user;
		this.password = password;
		this.useAD = integratedSecurity;
		this.serverLabel = serverLabel;
	}

	public String getApplicationName() {
		return applicationName;
	}

	/**
	 * Shown by the server as program_name of the sessions.
	 */
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
}
