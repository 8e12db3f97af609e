/*
 * Stores a job server by its name and the numeric id of its configured database. This is the form
 * JobStore keeps.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.torvirix.filerunner.sql.DatabaseFromConfig;

public class SQLJobServerStorage {
	
	private int databaseServerId;
	private String name;

	public int getDatabaseServerId() {

		return databaseServerId;
	}

	public void setDatabaseServer(final int databaseServerId) {
		this.databaseServerId = databaseServerId;
	}

	public String getName() {

		return name;
	}

	public void setName(final String name) {

		this.name = name;
	}

	/**
	 * Copies the server's name and reads the id from the server database's config.
	 */
	public static SQLJobServerStorage fromJobServer(final SQLServerAgentJobServer server) {

		final SQLJobServerStorage storage = new SQLJobServerStorage();
		storage.name = server.getName();
		// The cast throws ClassCastException if the server's database is not a DatabaseFromConfig.
		storage.databaseServerId = ((DatabaseFromConfig) server.getServerDatabase()).getConfig().getId();
		return storage;
	}

}
