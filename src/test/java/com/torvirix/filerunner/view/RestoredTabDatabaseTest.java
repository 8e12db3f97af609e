package com.torvirix.filerunner.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Stage;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.filerunner.RunnerModule;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.GsonFactory;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.DatabaseModule;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.editors.EditorModule;
import com.torvirix.filerunner.view.menu.MenuModule;
import com.torvirix.filerunner.view.search.SearchModule;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Session restore as Main starts it: each restored tab comes back on its own saved database, not
 * on the last selected one.
 */
class RestoredTabDatabaseTest {

	@TempDir
	Path dir;

	@Test
	void restoredTabGetsItsOwnSavedDatabase() throws Exception {
		String first = id(new File(dir.toFile(), "first.sqlite"));
		String second = id(new File(dir.toFile(), "second.sqlite"));
		Config config = GsonFactory.forReading().fromJson("{\"databases\":["
				+ "{\"databaseProvider\":\"SQLITE\",\"url\":\"jdbc:sqlite:" + new File(dir.toFile(), "first.sqlite") + "\",\"enabled\":true},"
				+ "{\"databaseProvider\":\"SQLITE\",\"url\":\"jdbc:sqlite:" + new File(dir.toFile(), "second.sqlite") + "\",\"enabled\":true}],"
				+ "\"contents\":[{\"title\":\"A\",\"content\":\"select 1\"},{\"title\":\"B\",\"content\":\"select 2\"}],\"lastContentIndex\":1,"
				+ "\"lastSelectedDatabases\":[\"" + first + "\"],\"lastDatabases\":[[\"" + first + "\"],[\"" + second + "\"]]}", Config.class);
		// Without sticky servers the tab state keeps no copy of a selection, so only the restored id
		// can bring the tab's database back.
		config.setConfigValue(Config.STICKY_DATABASE_SETTING, false);
		ConfigHandler.setConfig(config);
		config.assignDatabaseIds();
		Injector injector = Guice.createInjector(Stage.PRODUCTION, new RunnerModule(), new MenuModule(), new SearchModule(),
				new DatabaseModule(), new EditorModule());
		injector.getInstance(DatabaseManager.class).loadDatabasesFromConfig(e -> {
		});
		CountDownLatch loaded = new CountDownLatch(1);
		if (!DatabaseManager.isReady(loaded::countDown, () -> {
		})) {
			loaded.await(10, TimeUnit.SECONDS);
		}
		Runner runner = injector.getInstance(Runner.class);
		runner.setServers(config.getDatabases());
		runner.setContents(config.getContents());
		runner.setCurrentIndex(config.getLastContentIndex());
		RunnerPresenter presenter = injector.getInstance(RunnerPresenter.class);
		// The losing order, with the databases loaded: the start's database task (processDatabases2,
		// which first fills the change-database list) goes on only once the restored current tab has
		// been activated on its own database.
		CountDownLatch activated = new CountDownLatch(1);
		AtomicReference<Thread> databaseTask = new AtomicReference<>();
		presenter.cdb.getModel().addModelChangeListener(() -> {
			if (!SwingUtilities.isEventDispatchThread() && databaseTask.compareAndSet(null, Thread.currentThread())) {
				try {
					activated.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		});
		presenter.setObject(runner);

		for (int i = 0; i < 200 && !currents(presenter).equals(List.of(second)); i++) {
			Thread.sleep(50);
		}
		activated.countDown();
		// Settled: the database task has left processDatabases2 and the event queue is drained.
		for (int i = 0; i < 200 && (databaseTask.get() == null || Arrays.stream(databaseTask.get().getStackTrace())
				.anyMatch(f -> f.getMethodName().contains("processDatabases2"))); i++) {
			Thread.sleep(50);
		}
		SwingUtilities.invokeAndWait(() -> {
		});
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(List.of(second), currents(presenter));
	}

	private static List<String> currents(RunnerPresenter presenter) {
		return presenter.sqlManager.getCurrents().stream().map(ServerDatabase::getId).collect(Collectors.toList());
	}

	private static String id(File file) throws Exception {
		Database db = LocalServers.sqlite(file);
		return new ServerDatabase(db, db.getDatabases().get(0)).getId();
	}
}
