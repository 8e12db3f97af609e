package com.torvirix.dbrunner.sqlite;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.table.ITableOperator;

import java.sql.Connection;
import java.util.Properties;

/**
 * An SQLite file through jdbc:sqlite:&lt;file&gt;. It has one database and no login.
 */
public class SQLiteDatabase extends ADatabase {

	public static final String PROVIDER = "SQLITE";

	public SQLiteDatabase(DatabaseServerConfig config) {
		super(config);
	}

	@Override
	public String getDatabaseProvider() {
		return PROVIDER;
	}

	@Override
	protected Properties connectionProperties() {
		final Properties properties = new Properties();
		if (config.getOptions() != null) {
			properties.putAll(config.getOptions());
		}
		return properties;
	}

	@Override
	protected void useDatabase(Connection connection, String databaseName) {
		// one database per file
	}

	/**
	 * The driver runs only the first statement of an execute.
	 */
	@Override
	protected boolean splitsOnSemicolon() {
		return true;
	}

	@Override
	protected ITableOperator createTableOperator() {
		return new SQLiteTableOperator(this);
	}
}
