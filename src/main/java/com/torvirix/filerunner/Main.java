/*
 * Starts the desktop editor. If InstanceActivationHandler.activateRunning returns true, the
 * process ends at once. Otherwise it sets system and Swing properties, registers T-SQL
 * highlighting and folding, loads the config and asks the user whether to continue if that load
 * failed. It then builds the Guice injector, fills the Runner view from the config and shows the
 * main frame. FilesAcceptor holds file paths from the command line, or from activateRunning, until
 * a RunnerPresenter is set. Any exception during startup is logged and shown in a dialog, and the
 * process exits with status 1.
 */
package com.torvirix.filerunner;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Stage;
import com.google.inject.name.Names;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.InstanceActivationHandler;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.DatabaseModule;
import com.torvirix.filerunner.sql.sqlserver.TSQLFoldParser;
import com.torvirix.filerunner.view.Runner;
import com.torvirix.filerunner.view.RunnerPresenter;
import com.torvirix.filerunner.view.SwingExceptionHandler;
import com.torvirix.filerunner.view.editors.EditorModule;
import com.torvirix.filerunner.view.menu.MenuBuilder;
import com.torvirix.filerunner.view.menu.MenuModule;
import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;
import com.torvirix.filerunner.view.search.SearchModule;
import com.torvirix.filerunner.view.tabs.TabRendererSupplier;

import java.awt.Insets;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.folding.FoldParserManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

	/**
	 * Both public methods are synchronized, so paths that arrive before the presenter exists are
	 * kept and opened once setRunner runs; after that, each accept opens its paths immediately.
	 */
	private static class FilesAcceptor implements Consumer<List<String>> {

		private RunnerPresenter rp;
		/**
		 * Pending paths; it is only touched under the instance lock because processQueue runs only
		 * from the two synchronized methods.
		 */
		List<String> queue = new ArrayList<>();

		@Override
		public synchronized void accept(List<String> files) {
			this.queue.addAll(files);
			// Before setRunner has been called, paths only accumulate here.
			if (rp != null)
				processQueue();

		}

		public synchronized void setRunner(RunnerPresenter rp) {
			this.rp = rp;
			processQueue();
		}

		/**
		 * Copies and then clears the queue so each path is handled once, and drops empty strings,
		 * missing paths, directories and paths whose File check throws. For example, ["", "a.sql",
		 * "dir"] where only a.sql is a regular file opens just a.sql.
		 */
		private void processQueue() {
			final List<String> q = new ArrayList<>(queue);
			final List<File> fromArgs = new ArrayList<>();
			this.queue.clear();
			for (final String potentialFile : q) {
				if (StringUtils.isEmpty(potentialFile)) {
					continue;
				}
				try {
					final File f = new File(potentialFile);
					if (f.exists() && f.isFile()) {
						fromArgs.add(f);
					}
				} catch (Exception e) {
				}
			}
			// openFiles is not called when nothing valid remains, such as when setRunner runs with
			// an empty queue.
			if (fromArgs.size() > 0)
				this.rp.openFiles(fromArgs, true);
		}

	}

	public static void main(String[] args) {
		System.out.println("Main started:" + LocalDateTime.now());
		System.setProperty("org.geotools.referencing.forceXY", "true");
		System.setProperty("hsqldb.reconfig_logging", "false");
		UIManager.put("TabbedPane.selectedTabPadInsets", new Insets(2, 2, 2, 0));
		System.setProperty("apple.laf.useScreenMenuBar", "true");
		System.setProperty("com.apple.mrj.application.apple.menu.about.name",
				"FileRunner");
		final FilesAcceptor fc = new FilesAcceptor();
		// A true result ends this process before any logging, look-and-feel or UI setup happens.
		if (InstanceActivationHandler.activateRunning(args, fc)) {
			return;
		}
		final Logger LOGGER = LoggerFactory.getLogger(Main.class);
		LOGGER.info("Instance started");
		AbstractTokenMakerFactory atmf = (AbstractTokenMakerFactory) TokenMakerFactory
				.getDefaultInstance();
		// Maps the "text/tsql" style to its token maker by class name; the fold parser for the
		// same style is registered further down.
		atmf.putMapping("text/tsql", "com.torvirix.filerunner.view.rsyntaxtextarea.TSQLTokenMaker");
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}

		// Warm up the syntax text area and remove leftover buffer files in the background
		new Thread(() -> {
			// Builds one text area off the UI thread and sets sample text; any failure, including
			// an Error, is ignored.
			try {
				final RSQLSyntaxTextArea r = new RSQLSyntaxTextArea("", "text/sql");
				r.setText("select top 30 *");
			} catch (Throwable t) {
			}
			try {
				final Path path = Paths.get("db", "internal");
				if (path.toFile().exists()) {
					try (Stream<Path> walk = Files.walk(path)) {
						// Deletes every regular file at any depth under db/internal whose name
						// contains ".buf"; an exception is logged but does not stop startup.
						walk.map(Path::toFile).filter(File::isFile).filter(n -> n.getName().contains(".buf")).forEach(x -> x.delete());
					}
				}
			} catch (Exception e) {
				LOGGER.error("Error while cleaning internal", e);
			}
		}).start();

		// Makes ImageIO work in memory instead of creating temporary cache files.
		ImageIO.setUseCache(false);
		LOGGER.info("init");
		try {
			ConfigHandler.load();
			if (ConfigHandler.isConfigError()) {
				// The wording depends on whether the backup also failed; in that case, continuing
				// means the original file is lost.
				final StringBuilder message = new StringBuilder(
						"Error occured during loading config, probably due to malformed JSON.")
								.append(ConfigHandler.isBackupError()
										? " Additionally, backup couldn't be created."
										: " A backup of original config was saved. ")
								.append("Do you want to exit program and correct the file?")
								.append(ConfigHandler.isBackupError()
										? " If you continue, you will lose original configuration file!"
										: "");

				final Object[] options = new Object[] {
						new StringBuilder("Continue using program")
								.append(ConfigHandler.isBackupError()
										? " and lose your config file"
										: "")
								.toString(), "Exit" };
				int result = JOptionPane.showOptionDialog(null, message,
						"Error during config load", JOptionPane.YES_NO_OPTION,
						JOptionPane.PLAIN_MESSAGE, null, options, null);
				// Option 1 is "Exit" and -1 means the dialog was closed, so both end the process;
				// only option 0 continues startup.
				if (result == 1 || result == -1) {
					System.exit(1);
				}
			}
			// Installed only after the config dialog, so exceptions thrown earlier are not routed
			// to SwingExceptionHandler.
			Thread.setDefaultUncaughtExceptionHandler(new SwingExceptionHandler());

			final Config config = ConfigHandler.getConfig();
			// Runs before the injector and DatabaseManager are created.
			config.assignDatabaseIds();

			LOGGER.info("Guicing");
			Injector injector = Guice.createInjector(Stage.PRODUCTION, new RunnerModule(),
					new MenuModule(), new SearchModule(), new DatabaseModule(),
					new EditorModule());

			LOGGER.info("Finished Guicing");
			DatabaseManager dm = injector.getInstance(DatabaseManager.class);
			// These two are requested only so they are constructed now; the returned instances are
			// discarded.
			injector.getInstance(TabRendererSupplier.class);
			injector.getInstance(MenuBuilder.class);
			LOGGER.info("Finished Guicing32");
			TSQLFoldParser parser = injector.getInstance(TSQLFoldParser.class);
			// Registers the injected parser for the same "text/tsql" style that was given a token
			// maker above.
			FoldParserManager.get().addFoldParserMapping("text/tsql", parser);

			// Database load errors are only logged, and startup goes on.
			dm.loadDatabasesFromConfig(error -> LOGGER.error("Error while loading databases",
					(Exception) error));
			// Supplied by RunnerModule.mainFrame; the name must equal RunnerModule.MAIN_FRAME.
			JFrame f = injector.getInstance(Key.get(JFrame.class, Names.named("mainFrame")));
			f.pack();
			LOGGER.info("afterMainFrame");
			final Runner runner = injector.getInstance(Runner.class);

			runner.setServers(config.getDatabases());
			runner.setDefaultPath(config.getLastDirectory());
			runner.setScriptMode(true);
			runner.setContents(config.getContents());
			// Set after setContents, since the index refers to the contents just given.
			runner.setCurrentIndex(config.getLastContentIndex());

			LOGGER.info("afterGUI");
			final RunnerPresenter presenter = injector.getInstance(RunnerPresenter.class);
			LOGGER.info("afterPresenter");
			presenter.setObject(runner);
			LOGGER.info("afterRunner");
			// Arguments are queued first; setRunner then opens them after
			// presenter.setObject(runner) has linked the view.
			fc.accept(Arrays.asList(args));
			fc.setRunner(presenter);

			f.addWindowListener(presenter);
			LOGGER.info("afterDone");
			// The frame is made visible on the Swing event thread.
			SwingUtilities.invokeLater(() -> f.setVisible(true));
		} catch (Exception e) {
			LOGGER.error("Exception in main-thread", e);
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			JOptionPane.showMessageDialog(null, writer.toString());

			// Shuts down the instance handler before exit, because activation was set up at the
			// start of main.
			InstanceActivationHandler.shutdown();
			System.exit(1);
		}
	}
}
