/*
 * DB2 profile whose database is fixed by the URL: useDatabase does nothing, so names given to
 * createConnection or changeDatabase leave the connection where it is, and the database list is
 * just "(default)". The session id is read with a SYSIBM.SYSDUMMY1 query and tables go through
 * DB2TableOperator.
 */
package com.torvirix.dbrunner.db2;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.table.ITableOperator;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * DB2 through the jcc driver and a jdbc:db2://host:port/DATABASE URL, one database per
 * connection.
 */
public class DB2Database extends ADatabase {

	public static final String PROVIDER = "DB2";

	public DB2Database(DatabaseServerConfig config) {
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
		return queryValue(connection, "SELECT MON_GET_APPLICATION_HANDLE() FROM SYSIBM.SYSDUMMY1");
	}

	@Override
	protected ITableOperator createTableOperator() {
		return new DB2TableOperator(this);
	}
}
