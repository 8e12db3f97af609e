/*
 * Checks on MariaDB that the database list includes the test database and information_schema, and
 * that a runner switched with changeDatabase runs later scripts in the new database, as SELECT
 * DATABASE() shows.
 */
package com.torvirix.dbrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.LocalServers.Recorder;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Database list and switching on MariaDB.
 */
class DatabaseListTest {

	@Test
	void listsAndSwitchesDatabases() throws Exception {
		final Database db = LocalServers.mariadb();
		final List<String> databases = db.getDatabases();
		Collections.sort(databases, String.CASE_INSENSITIVE_ORDER);
		assertTrue(databases.contains(LocalServers.DATABASE), databases::toString);
		assertTrue(databases.contains("information_schema"), databases::toString);

		final IScriptRunner runner = db.createRunner(LocalServers.DATABASE, null);
		try {
			assertEquals(LocalServers.DATABASE, runner.getCurrentDatabase());
			runner.changeDatabase("information_schema");
			assertEquals("information_schema", runner.getCurrentDatabase());

			final SQLOptions options = new SQLOptions();
			final Recorder recorder = new Recorder(options);
			runner.runScript(new StringReader("SELECT DATABASE()"), List.of(recorder), options);
			// The recorder keeps the first column of each row, so one row gives a one-element list
			// inside the per-batch list.
			assertEquals(List.of(List.of("information_schema")), recorder.results);
		} finally {
			// Closing in finally releases the connection even when an assertion fails.
			runner.closeConnection();
		}
	}
}
