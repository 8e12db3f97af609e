/*
 * Pairs a Database connection with the database names to run against on it. Equality and hashing
 * use only the Database, so two Servers with different name lists are equal.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.dbrunner.Database;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class Server {

	private final Database database;
	private final List<String> databases;

	public Server(Database db, List<String> databases) {
		database = db;
		this.databases = databases;
	}
	
	public Server(ServerDatabase sd) {
		database = sd.getDb();
		// Yields a one-name list; a null name is rejected with a RuntimeException.
		this.databases = Arrays.asList(sd.getDatabase());
		if (sd.getDatabase() == null) {
			throw new RuntimeException("Null db detected");
		}
	}

	public Database getDatabase() {
		return database;
	}

	public List<String> getDatabases() {
		return databases;
	}

	@Override
	public String toString() {
		return this.database.getLabel();
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(database);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Server))
			return false;
		final Server other = (Server) obj;
		return database.equals(other.database);
	}

}
