/*
 * Runs the activity monitor against local PostgreSQL and MariaDB servers. A session runs a long
 * sleep tagged with a unique marker, and an ActivityHandler polls the server into an
 * ActivityTableModel. The test finds the marked row on the event thread, stops it and checks that
 * the session's connection is dead. Two PostgresMonitorer cases check that a poll after a failed
 * connect fetches again and that close also closes the session opened for stopping.
 */
package com.torvirix.filerunner.view.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.filerunner.view.activity.pgsql.PostgresMonitorer;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The activity monitor over the local PostgreSQL and MariaDB servers, as the monitor window runs
 * it: the handler polls each server through its Runners entry into the process table, and Stop
 * kills the selected session.
 */
class ActivityMonitorTest {

	@Test
	void postgresSessionIsListedAndKilled() throws Exception {
		// The marker is selected as a literal so that it shows in the session's query text, where
		// awaitActivity looks for it.
		listAndKill(LocalServers.postgres(), "SELECT pg_sleep(120), '%s'");
	}

	@Test
	void mariadbSessionIsListedAndKilled() throws Exception {
		listAndKill(LocalServers.mariadb(), "SELECT SLEEP(120), '%s'");
	}

	@Test
	void pollAfterAFailedConnectFetchesAgain() throws Exception {
		AtomicInteger connects = new AtomicInteger();
		PostgresMonitorer monitorer = new PostgresMonitorer(LocalServers.postgres()) {
			@Override
			protected IScriptRunner createRunner() throws SQLException {
				// Only the first connect fails, and later calls get a real runner.
				if (connects.incrementAndGet() == 1)
					throw new SQLException("server unreachable");
				return super.createRunner();
			}
		};
		AtomicReference<List<Activity>> listed = new AtomicReference<>();
		try {
			// The first poll hits the failed connect, and the second must still deliver a list.
			monitorer.getActivities(listed::set);
			monitorer.getActivities(listed::set);
			assertNotNull(listed.get(), "the poll after the failed connect fetched nothing");
		} finally {
			monitorer.close();
		}
	}

	@Test
	void closeEndsTheStopSessionToo() throws Exception {
		Database db = LocalServers.postgres();
		PostgresMonitorer monitorer = new PostgresMonitorer(db);
		// A process id matching no session is enough to make the monitorer open its stop session.
		monitorer.stopActivity(new DefaultActivity(db, "999999", "", null, null, null, 0, 0, 0, null));
		monitorer.close();
		// The cast reaches stopRunner, whose connection must be closed along with the monitorer.
		assertTrue(((ARunner) monitorer).stopRunner.getConnection().isClosed(), "the stop session is still open");
	}

	private static void listAndKill(Database db, String sleep) throws Exception {
		// A random marker keeps rows from other sessions from matching.
		String marker = "activity-monitor-test-" + UUID.randomUUID();
		// The sleep blocks its thread for up to 120 seconds, so it runs on its own executor while
		// the test polls.
		ExecutorService session = Executors.newSingleThreadExecutor();
		Connection connection = db.createConnection(LocalServers.DATABASE, null);
		ActivityTableModel model = new ActivityTableModel();
		ActivityHandler handler = null;
		try {
			Future<?> sleeping = session.submit(() -> {
				try (Statement statement = connection.createStatement()) {
					statement.execute(String.format(sleep, marker));
				}
				return null;
			});
			handler = new ActivityHandler(model, List.of(new ServerMonitor(db)), 500, 60000);

			Activity activity = awaitActivity(model, marker);
			assertNotNull(activity, "the session running " + marker + " is not listed");
			assertEquals(LocalServers.DATABASE, activity.getDatabase());
			// The row must show the session's database and the filerunner user.
			assertEquals("filerunner", activity.getUser());

			handler.stopActivity(activity);
			try {
				// A killed statement throws, and get rethrows that as ExecutionException. A
				// TimeoutException after 30 seconds is not caught and fails the test.
				sleeping.get(30, TimeUnit.SECONDS);
			} catch (ExecutionException killed) {
				// the server ends the statement with its session
			}
			// isValid waits up to 5 seconds and must report the connection as gone.
			assertFalse(connection.isValid(5), "the session is still alive");
		} finally {
			// The handler is still null if a step before its construction failed.
			if (handler != null) {
				handler.close();
			}
			connection.close();
			// shutdownNow interrupts the sleep thread if the statement is still running.
			session.shutdownNow();
		}
	}

	/**
	 * The listed activity whose statement holds the marker, or null after 30 seconds. The model
	 * is read on the event thread, where the handler updates it.
	 */
	private static Activity awaitActivity(ActivityTableModel model, String marker) throws Exception {
		AtomicReference<Activity> found = new AtomicReference<>();
		// 60 rounds of 500 ms, and the loop stops as soon as a row matches.
		for (int i = 0; i < 60 && found.get() == null; i++) {
			Thread.sleep(500);
			SwingUtilities.invokeAndWait(() -> {
				for (int row = 0; row < model.getRowCount(); row++) {
					Activity activity = model.getValueAt(row).getActivity();
					// With no break, the last matching row in the model wins.
					if (activity.getQuery() != null && activity.getQuery().contains(marker)) {
						found.set(activity);
					}
				}
			});
		}
		return found.get();
	}
}
