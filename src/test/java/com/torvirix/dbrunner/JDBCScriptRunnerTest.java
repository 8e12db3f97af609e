/*
 * Runs scripts through a PostgreSQL runner and checks, via a Recorder, how GO lines split batches,
 * how a failing batch and the stop-at-first-error option affect later batches, and that cancelling
 * from another thread ends a running query. The cancel test also checks that the runner is still
 * alive afterwards. Each test makes its own runner and closes its connection in finally.
 */
package com.torvirix.dbrunner;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.LocalServers.Recorder;

import java.io.StringReader;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.postgresql.util.PSQLException;

/**
 * The script runner against PostgreSQL.
 */
class JDBCScriptRunnerTest {

	@Test
	void twoBatchesGiveTwoResultSetsWithTheirLines() throws Exception {
		// A GO inside the block comment or inside the quoted string does not split, and the
		// lowercase go 2 with a trailing comment runs the second batch twice.
		final String script = "SELECT 1 AS a\n"
				+ "GO\n"
				+ "/* a GO line inside a comment\n"
				+ "GO\n"
				+ "*/ SELECT 'x\n"
				+ "GO\n"
				+ "y' AS b\n"
				+ "go 2 -- twice\n";
		final SQLOptions options = new SQLOptions();
		final Recorder recorder = new Recorder(options);
		final IScriptRunner runner = LocalServers.postgres().createRunner(LocalServers.DATABASE, options);
		try {
			runner.runScript(new StringReader(script), List.of(recorder), options);
		} finally {
			runner.closeConnection();
		}
		assertEquals(List.of(), recorder.failures);
		assertEquals(List.of(List.of(1), List.of("x\nGO\ny"), List.of("x\nGO\ny")), recorder.results);
		assertArrayEquals(new int[] { 1, 1 }, recorder.lines.get(0));
		assertArrayEquals(new int[] { 3, 7 }, recorder.lines.get(1));
	}

	@Test
	void errorInSecondBatchReachesTheReporterAsTheDriverException() throws Exception {
		final String script = "SELECT 1\nGO\nSELECT * FROM no_such_table\nGO\nSELECT 3";
		final SQLOptions options = new SQLOptions();
		final Recorder recorder = new Recorder(options);
		final IScriptRunner runner = LocalServers.postgres().createRunner(LocalServers.DATABASE, options);
		try {
			runner.runScript(new StringReader(script), List.of(recorder), options);

			// The failing second batch does not stop the third, so the results hold the values
			// from batches one and three.
			assertEquals(List.of(List.of(1), List.of(3)), recorder.results);
			assertEquals(1, recorder.failures.size());
			assertInstanceOf(PSQLException.class, recorder.failures.get(0));
			// 42P01 is the SQLSTATE for an undefined table.
			assertEquals("42P01", ((SQLException) recorder.failures.get(0)).getSQLState());
			assertArrayEquals(new int[] { 3, 3 }, recorder.lines.get(1));

			// stop at the first error: the third batch is not run
			final SQLOptions stopping = new SQLOptions.Builder().setStopBatchesAtFirstError(true).build();
			final Recorder stopped = new Recorder(stopping);
			runner.runScript(new StringReader(script), List.of(stopped), stopping);
			assertEquals(List.of(List.of(1)), stopped.results);
			// Two starts: the first batch succeeded, the second failed, and the third never began.
			assertEquals(2, stopped.started.size());
		} finally {
			runner.closeConnection();
		}
	}

	@Test
	void cancelStopsALongQuery() throws Exception {
		final SQLOptions options = new SQLOptions();
		final CountDownLatch executing = new CountDownLatch(1);
		// Counting down when a batch starts lets the main thread wait until the sleep query is
		// being executed before cancelling.
		final Recorder recorder = new Recorder(options) {
			@Override
			public synchronized void reportScriptStarted(String command, java.sql.Statement statement) {
				super.reportScriptStarted(command, statement);
				executing.countDown();
			}
		};
		final IScriptRunner runner = LocalServers.postgres().createRunner(LocalServers.DATABASE, options);
		try {
			final Thread run = new Thread(() -> {
				try {
					runner.runScript(new StringReader("SELECT pg_sleep(60)\nGO\nSELECT 2"), List.of(recorder), options);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			final long begin = System.nanoTime();
			run.start();
			assertTrue(executing.await(10, TimeUnit.SECONDS));
			// The pause lets the pg_sleep statement reach the server before the cancel arrives.
			Thread.sleep(500);
			options.cancel();
			run.join(15000);
			assertFalse(run.isAlive());
			// Ending far below the 60-second sleep shows the query was interrupted rather than run
			// to the end.
			assertTrue(System.nanoTime() - begin < TimeUnit.SECONDS.toNanos(30));
			assertEquals(1, recorder.failures.size());
			// 57014 is the SQLSTATE for a cancelled query.
			assertEquals("57014", ((SQLException) recorder.failures.get(0)).getSQLState());
			// Only one start means the SELECT 2 batch after the cancel was never begun.
			assertEquals(1, recorder.started.size());
			assertTrue(runner.isAlive());
		} finally {
			runner.closeConnection();
		}
	}
}
