package com.torvirix.filerunner.sql;

import com.torvirix.dbrunner.Database;

import java.util.Objects;

/**
 * A database on a server: what a tab, job, import or completion works on. Two values with the
 * same id are equal, whether the server is a DatabaseFromConfig or the Database it wraps.
 */
public class ServerDatabase {

	private final Database db;
	private final String database;

	public ServerDatabase(Database db, String database) {
		this.db = db;
		this.database = database;
	}

	public Database getDb() {
		return db;
	}

	public String getDatabase() {
		return database;
	}

	/**
	 * The server's unique provider name; empty without a server.
	 */
	public String getServerId() {
		return db == null ? "" : db.getUniqueProviderName();
	}

	/**
	 * Server id and database, stable across restarts (it is saved with the selected databases).
	 */
	public String getId() {
		return getServerId() + "|" + database;
	}

	/**
	 * The database with the server's label.
	 */
	public String getLabel() {
		return db == null ? database : database + " (" + db.getLabel() + ")";
	}

	/**
	 * True for the same server id and the same database name, ignoring case.
	 */
	public boolean matches(String serverId, String database) {
		return Objects.equals(getServerId(), serverId) && this.database != null && this.database.equalsIgnoreCase(database);
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ServerDatabase && getId().equals(((ServerDatabase) obj).getId());
	}

	@Override
	public String toString() {
		return getLabel();
	}
}
