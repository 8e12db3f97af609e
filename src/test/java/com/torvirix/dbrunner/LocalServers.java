/*
 * Builds Database objects for the test servers (PostgreSQL, MariaDB and a file-backed SQLite) from
 * environment variables with local fallbacks, runs one-off setup SQL, and supplies a Recorder that
 * captures per-batch results, line ranges and failures for assertions. Each factory call returns a
 * new Database built from a fresh config.
 */
package com.torvirix.dbrunner;

import com.torvirix.dbrunner.mysql.MySQLDatabase;
import com.torvirix.dbrunner.postgres.PostgresDatabase;
import com.torvirix.dbrunner.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * The test servers started by .ci/start-databases.sh; FILERUNNER_PG_* and FILERUNNER_MYSQL_*
 * (HOST, PORT, USER, PASSWORD) point elsewhere.
 */
public final class LocalServers {

	public static final String DATABASE = "filerunner_test";

	private LocalServers() {
	}

	private static String env(String name, String fallback) {
		final String value = System.getenv(name);
		// An empty variable counts as unset, so for example an empty FILERUNNER_PG_PORT still
		// gives 5432.
		return value == null || value.isEmpty() ? fallback : value;
	}

	public static Database postgres() {
		final DatabaseServerConfig config = new DatabaseServerConfig();
		config.setDatabaseProvider("POSTGRES");
		// PostgreSQL gets a full JDBC URL naming the test database, while MariaDB below gets only
		// host:port through setServer.
		config.setUrl("jdbc:postgresql://" + env("FILERUNNER_PG_HOST", "127.0.0.1") + ":" + env("FILERUNNER_PG_PORT", "5432") + "/" + DATABASE);
		config.setUser(env("FILERUNNER_PG_USER", "filerunner"));
		config.setPassword(env("FILERUNNER_PG_PASSWORD", "filerunner"));
		return new PostgresDatabase(config);
	}

	public static Database mariadb() {
		final DatabaseServerConfig config = new DatabaseServerConfig();
		config.setDatabaseProvider("MYSQL");
		config.setServer(env("FILERUNNER_MYSQL_HOST", "127.0.0.1") + ":" + env("FILERUNNER_MYSQL_PORT", "3306"));
		config.setUser(env("FILERUNNER_MYSQL_USER", "filerunner"));
		config.setPassword(env("FILERUNNER_MYSQL_PASSWORD", "filerunner"));
		return new MySQLDatabase(config);
	}

	public static Database sqlite(File file) {
		final DatabaseServerConfig config = new DatabaseServerConfig();
		config.setDatabaseProvider("SQLITE");
		// The absolute path keeps the URL independent of the working directory.
		config.setUrl("jdbc:sqlite:" + file.getAbsolutePath());
		return new SQLiteDatabase(config);
	}

	/**
	 * Runs a setup statement on its own connection.
	 */
	public static void execute(Database db, String database, String sql) throws Exception {
		// try-with-resources closes both the statement and its connection when execute returns or
		// throws.
		try (java.sql.Connection c = db.createConnection(database, null); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/**
	 * Records what a runner reports for each batch: the first column of every row of the first
	 * result, the batch lines, and failures.
	 */
	public static class Recorder implements IProgressReporter {
		/**
		 * started grows on every batch start, results only on success, failures only on failure,
		 * and lines on both, so lines follows the order of finished or failed batches.
		 */
		public final List<String> started = new ArrayList<>();
		public final List<List<Object>> results = new ArrayList<>();
		public final List<int[]> lines = new ArrayList<>();
		public final List<Exception> failures = new ArrayList<>();
		/**
		 * Line ranges are read from this instance, so it should be the same options object the
		 * runner is given.
		 */
		private final SQLOptions options;

		public Recorder(SQLOptions options) {
			this.options = options;
		}

		@Override
		public void reportStarted(SQLOptions options) {
		}

		@Override
		public void reportFinished() {
		}

		@Override
		public void reportCancelled() {
		}

		@Override
		public synchronized void reportScriptStarted(String command, Statement statement) {
			started.add(command);
		}

		@Override
		public void reportScriptFinished(String command, Statement statement, boolean result) {
			lines.add(new int[] { options.getCurrentBatchLineStart(), options.getCurrentBatchLineEnd() });
			final List<Object> values = new ArrayList<>();
			try {
				// result is false when the statement gave no result set; then nothing is read, but
				// an empty list is still added so results stays aligned with successful batches.
				if (result) {
					try (java.sql.ResultSet rs = statement.getResultSet()) {
						while (rs.next()) {
							values.add(rs.getObject(1));
						}
					}
				}
			} catch (java.sql.SQLException e) {
				// The method declares no checked exceptions, so a read error is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
			results.add(values);
		}

		@Override
		public void reportScriptFailure(String command, Statement statement, Exception e, boolean exceptionDuringScriptExecution) {
			lines.add(new int[] { options.getCurrentBatchLineStart(), options.getCurrentBatchLineEnd() });
			failures.add(e);
		}
	}
}
