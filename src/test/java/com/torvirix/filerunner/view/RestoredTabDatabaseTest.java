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
import java.util.List;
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
		ConfigHandler.setConfig(config);
		config.assignDatabaseIds();
		Injector injector = Guice.createInjector(Stage.PRODUCTION, new RunnerModule(), new MenuModule(), new SearchModule(),
				new DatabaseModule(), new EditorModule());
		injector.getInstance(DatabaseManager.class).loadDatabasesFromConfig(e -> {
		});
		Runner runner = injector.getInstance(Runner.class);
		runner.setServers(config.getDatabases());
		runner.setContents(config.getContents());
		runner.setCurrentIndex(config.getLastContentIndex());
		RunnerPresenter presenter = injector.getInstance(RunnerPresenter.class);
		presenter.setObject(runner);

		List<String> currents = List.of();
		for (int i = 0; i < 100 && !currents.equals(List.of(second)); i++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> {
			});
			currents = presenter.sqlManager.getCurrents().stream().map(ServerDatabase::getId).collect(Collectors.toList());
		}
		assertEquals(List.of(second), currents);
	}

	private static String id(File file) throws Exception {
		Database db = LocalServers.sqlite(file);
		return new ServerDatabase(db, db.getDatabases().get(0)).getId();
	}
}
