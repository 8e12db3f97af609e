package com.torvirix.dbrunner.jdbc;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Any JDBC driver on the class path, by URL; the config's options are passed as connection
 * properties. The catalogs of the driver are the databases.
 */
public class JDBCDatabase extends ADatabase {

	public static final String PROVIDER = "JDBC";

	public JDBCDatabase(DatabaseServerConfig config) {
		super(config);
	}

	@Override
	public String getDatabaseProvider() {
		return PROVIDER;
	}

	@Override
	protected List<String> listDatabases(Connection connection) throws SQLException {
		final List<String> databases = new ArrayList<>();
		try (ResultSet rs = connection.getMetaData().getCatalogs()) {
			while (rs.next()) {
				databases.add(rs.getString(1));
			}
		}
		return databases.isEmpty() ? super.listDatabases(connection) : databases;
	}

	@Override
	protected String currentDatabase(Connection connection) throws SQLException {
		final String catalog = connection.getCatalog();
		return isEmpty(catalog) ? super.currentDatabase(connection) : catalog;
	}
}
