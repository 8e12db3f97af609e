/*
 * Connects to PostgreSQL, where working in another database means opening a new connection to a
 * URL whose database path is rewritten. connectionUrl builds that URL from the configured one, and
 * changeDatabase decides whether to keep the current connection or open another. The driver's own
 * transaction state decides whether the switch is allowed. Listing databases, the session id and
 * the table operator use PostgreSQL-specific queries and classes.
 */
package com.torvirix.dbrunner.postgres;

import com.torvirix.dbrunner.ADatabase;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.table.ITableOperator;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.postgresql.core.BaseConnection;
import org.postgresql.core.TransactionState;

/**
 * PostgreSQL through its URL. The database is part of the URL, so another database means
 * another connection.
 */
public class PostgresDatabase extends ADatabase {

	public static final String PROVIDER = "POSTGRES";

	/**
	 * jdbc:postgresql://hosts/database?parameters, or jdbc:postgresql:database?parameters.
	 */
	private static final Pattern URL = Pattern.compile("(jdbc:postgresql:(?://[^/?]*/?)?)([^?]*)(\\?.*)?", Pattern.CASE_INSENSITIVE);

	public PostgresDatabase(DatabaseServerConfig config) {
		super(config);
	}

	@Override
	public String getDatabaseProvider() {
		return PROVIDER;
	}

	@Override
	protected String connectionUrl(String databaseName) throws SQLException {
		// The default database keeps the configured URL untouched.
		if (isDefault(databaseName)) {
			return getConnectionUrl();
		}
		final Matcher m = URL.matcher(getConnectionUrl());
		if (!m.matches()) {
			throw new SQLException("Not a PostgreSQL URL: " + getConnectionUrl());
		}
		final String prefix = m.group(1).startsWith("jdbc:postgresql://") && !m.group(1).endsWith("/") ? m.group(1) + "/" : m.group(1);
		return prefix + URLEncoder.encode(databaseName, StandardCharsets.UTF_8).replace("+", "%20") + (m.group(3) != null ? m.group(3) : "");
	}

	@Override
	protected void useDatabase(Connection connection, String databaseName) {
		// chosen by the URL
	}

	@Override
	protected List<String> listDatabases(Connection connection) throws SQLException {
		// Lists only databases that accept connections and aren't templates, sorted by name.
		return queryList(connection, "SELECT datname FROM pg_database WHERE datallowconn AND NOT datistemplate ORDER BY datname");
	}

	@Override
	protected String currentDatabase(Connection connection) throws SQLException {
		return connection.getCatalog();
	}

	/**
	 * Reconnects to the other database, which is refused while a transaction is open.
	 */
	@Override
	protected Connection changeDatabase(Connection connection, String databaseName, int openTransactions) throws SQLException {
		// No new connection is opened when the target is the default or is already the
		// connection's catalog.
		if (isDefault(databaseName) || databaseName.equals(connection.getCatalog())) {
			return connection;
		}
		// The open transaction belongs to the current connection, and a new connection would not
		// carry it.
		if (openTransactions > 0) {
			throw new SQLException("PostgreSQL can't switch database inside a transaction: commit or roll back first");
		}
		return createConnection(databaseName, null);
	}

	@Override
	protected String sessionId(Connection connection) throws SQLException {
		return queryValue(connection, "SELECT pg_backend_pid()");
	}

	/**
	 * The driver follows the server's transaction status, so no query is needed.
	 */
	@Override
	protected int openTransactions(Connection connection) throws SQLException {
		// Any state other than IDLE, such as an open or failed transaction, counts as one, so the
		// result is only ever 0 or 1.
		return connection.unwrap(BaseConnection.class).getTransactionState() == TransactionState.IDLE ? 0 : 1;
	}

	@Override
	protected ITableOperator createTableOperator() {
		return new PostgresTableOperator(this);
	}
}
