package com.torvirix.filerunner;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Stage;
import com.google.inject.name.Names;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.sql.DatabaseModule;
import com.torvirix.filerunner.view.FileScriptTableModel;
import com.torvirix.filerunner.view.FileToRun;
import com.torvirix.filerunner.view.MainPanel;
import com.torvirix.filerunner.view.Runner;
import com.torvirix.filerunner.view.RunnerPresenter;
import com.torvirix.filerunner.view.editors.EditorModule;
import com.torvirix.filerunner.view.menu.MenuModule;
import com.torvirix.filerunner.view.search.SearchModule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Main's injector: its five modules in PRODUCTION stage, so every singleton is created at once.
 * The config is set in memory (never read from or saved to settings.json); the db folder the
 * recent-files store makes in the working folder is removed again if the test made it.
 */
class MainInjectorTest {

	private final boolean dbFolderExisted = new File("db").exists();

	@AfterEach
	void removeDbFolder() throws Exception {
		if (!dbFolderExisted && new File("db").exists()) {
			try (Stream<Path> files = Files.walk(Path.of("db"))) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	private static Injector injector() {
		ConfigHandler.setConfig(new Config());
		return Guice.createInjector(Stage.PRODUCTION, new RunnerModule(), new MenuModule(), new SearchModule(), new DatabaseModule(), new EditorModule());
	}

	@Test
	void injectorGivesMainFrameRunnerAndPresenter() throws Exception {
		Injector injector = injector();

		JFrame frame = injector.getInstance(Key.get(JFrame.class, Names.named(RunnerModule.MAIN_FRAME)));
		Runner runner = injector.getInstance(Runner.class);
		RunnerPresenter presenter = injector.getInstance(RunnerPresenter.class);
		presenter.setObject(runner);

		assertSame(presenter, injector.getInstance(RunnerPresenter.class));
		SwingUtilities.invokeAndWait(() -> assertTrue(SwingUtilities.isDescendingFrom(injector.getInstance(MainPanel.class), frame)));
	}

	@Test
	void fileModeListTakesFewerFiles() throws Exception {
		Injector injector = injector();
		RunnerPresenter presenter = injector.getInstance(RunnerPresenter.class);
		presenter.setObject(injector.getInstance(Runner.class));
		FileScriptTableModel files = presenter.getModel().getScriptTableModel();

		SwingUtilities.invokeAndWait(() -> files.setData(List.of(new FileToRun("a.sql", "/a.sql"), new FileToRun("b.sql", "/b.sql"))));
		// Threw IndexOutOfBoundsException from the packing listener, which ran before the table's own.
		SwingUtilities.invokeAndWait(() -> files.setData(List.of(new FileToRun("c.sql", "/c.sql"))));
	}
}
