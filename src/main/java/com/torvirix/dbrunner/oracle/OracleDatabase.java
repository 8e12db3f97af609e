package com.torvirix.dbrunner.oracle;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.table.ITableOperator;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Oracle through ojdbc and its URL. A connection has one database, so there is no list.
 */
public class OracleDatabase extends ADatabase {

	public static final String PROVIDER = "ORACLE";

	public OracleDatabase(DatabaseServerConfig config) {
		super(config);
	}

	@Override
	public String getDatabaseProvider() {
		return PROVIDER;
	}

	@Override
	protected void useDatabase(Connection connection, String databaseName) {
		// chosen by the URL
	}

	@Override
	protected String sessionId(Connection connection) throws SQLException {
		return queryValue(connection, "SELECT SYS_CONTEXT('USERENV', 'SID') FROM DUAL");
	}

	@Override
	protected ITableOperator createTableOperator() {
		return new OracleTableOperator(this);
	}
}
