package com.torvirix.dbrunner.mysql;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.table.ITableOperator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import com.mysql.cj.jdbc.JdbcConnection;

/**
 * MySQL and MariaDB through Connector/J, by URL or by server, user and password.
 */
public class MySQLDatabase extends ADatabase {

	public static final String PROVIDER = "MYSQL";

	public MySQLDatabase(DatabaseServerConfig config) {
		super(config);
	}

	@Override
	public String getDatabaseProvider() {
		return PROVIDER;
	}

	@Override
	public String getConnectionUrl() {
		return isEmpty(getUrl()) ? "jdbc:mysql://" + getServer() + "/" : getUrl();
	}

	/**
	 * A batch may hold several statements, each giving its own result.
	 */
	@Override
	protected Properties connectionProperties() {
		final Properties properties = super.connectionProperties();
		properties.setProperty("allowMultiQueries", "true");
		return properties;
	}

	@Override
	protected List<String> listDatabases(Connection connection) throws SQLException {
		return queryList(connection, "SHOW DATABASES");
	}

	@Override
	protected String currentDatabase(Connection connection) throws SQLException {
		return queryValue(connection, "SELECT DATABASE()");
	}

	@Override
	protected String sessionId(Connection connection) throws SQLException {
		return queryValue(connection, "SELECT CONNECTION_ID()");
	}

	/**
	 * The driver follows the server's in-transaction status, so no query is needed.
	 */
	@Override
	protected int openTransactions(Connection connection) throws SQLException {
		return connection.unwrap(JdbcConnection.class).getSession().getServerSession().inTransactionOnServer() ? 1 : 0;
	}

	@Override
	protected ITableOperator createTableOperator() {
		return new MySQLTableOperator(this);
	}
}
