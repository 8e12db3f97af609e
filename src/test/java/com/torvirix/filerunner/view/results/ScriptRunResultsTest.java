/*
 * Runs real scripts on a local PostgreSQL database through the database's own script runner. A
 * reporter forwards each finished or failed statement to a ResultSetPresenter, bracketed by
 * serverStarted and serverFinished. The presenter field and the output choice are per instance, so
 * each test sets output before it calls run. Each test then inspects the presenter's collected
 * tables, the text in its view, or the error-line attributes in the view's documents. A run ends
 * with two empty event-thread rounds, so the messages and tables that the presenter adds there
 * exist before anything is checked.
 */
package com.torvirix.filerunner.view.results;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.dbrunner.SQLRunnerException;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.ProgressReportedAdaptor;
import com.torvirix.filerunner.export.json.JsonExportAction;
import com.torvirix.filerunner.sql.IOutput;
import com.torvirix.filerunner.sql.OutputBuilder;
import com.torvirix.filerunner.sql.RunContext;
import com.torvirix.filerunner.sql.Server;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.IStatusUpdater;
import com.torvirix.filerunner.view.tabs.ITabManagerSwitcher;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A script run as RunnerPresenter runs it on one database (the tab's runner, the reporters
 * framing the server run, each statement's results handed to the tab's ResultSetPresenter as
 * SQLScriptReporter does), on PostgreSQL.
 */
class ScriptRunResultsTest {

	/**
	 * The switcher's methods do nothing, and the table handler gets proxies whose every call
	 * returns null.
	 */
	private final ResultSetPresenter presenter = new ResultSetPresenter(new InlineResultView(), new ITabManagerSwitcher() {
		@Override
		public void register(Component... component) {
		}

		@Override
		public void unregister(Component component) {
		}
	}, new ResultTableHandler(null, proxy(IStatusUpdater.class), proxy(IEditorManager.class), Set.of()), new HashMap<>());
	/**
	 * Results go to tables unless a test assigns another output before calling run.
	 */
	private IOutput output = OutputBuilder.toTable();

	@TempDir
	File folder;

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type) {
		// Every method on the proxy returns null, whatever it is called with.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> null);
	}

	private void run(String script) throws Exception {
		// The identity mapping hands each failure to the presenter unchanged.
		run(script, e -> e);
	}

	/**
	 * Runs the script, handing each failure to the presenter through errors first.
	 */
	private void run(String script, java.util.function.UnaryOperator<Exception> errors) throws Exception {
		ConfigHandler.setConfig(new Config());
		Database db = LocalServers.postgres();
		// The server holds just the one test database that the runner connects to.
		Server server = new Server(db, List.of(LocalServers.DATABASE));
		SQLOptions options = new SQLOptions.Builder().rollbackAllUncommitedTransactions(false).build();
		// The same context is given to serverStarted, every present call and serverFinished.
		RunContext context = new RunContext(server, LocalServers.DATABASE, null, script, options, output, null);
		ProgressReportedAdaptor reporter = new ProgressReportedAdaptor() {
			@Override
			public void reportScriptFinished(String command, Statement statement, boolean result) {
				presenter.present(statement, context, null, result);
			}

			@Override
			public void reportScriptFailure(String command, Statement statement, Exception e, boolean result) {
				presenter.present(statement, context, errors.apply(e), result);
			}
		};
		// serverStarted comes before the runner starts and serverFinished after its connection is
		// closed.
		presenter.serverStarted(context);
		IScriptRunner runner = db.createRunner(LocalServers.DATABASE, options);
		try {
			runner.runScript(new StringReader(script), List.of(reporter), options);
		} finally {
			// The runner's connection is closed even when runScript throws.
			runner.closeConnection();
		}
		presenter.serverFinished(context);
		// Messages and tables are added on the event thread.
		SwingUtilities.invokeAndWait(() -> {
		});
		// A second round runs the tasks that the first round's tasks queue in turn.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	@Test
	void twoStatementScriptGivesTwoResultTablesWithTheirRows() throws Exception {
		// The first statement returns rows 1 and 2 in column a; the second returns one row, 'x',
		// in column b.
		run("SELECT 1 AS a UNION ALL SELECT 2 ORDER BY 1;\nSELECT 'x' AS b;\n");

		List<IResultSetTable> tables = new ArrayList<>();
		// Each result is a pair, and its second element is the table built for that statement.
		presenter.getResults().forEach(r -> tables.add(r.second()));
		assertEquals(2, tables.size());
		// The exact class is compared, so a subclass of ResultSetTableModel would fail this.
		assertEquals(ResultSetTableModel.class, tables.get(0).getClass());
		assertEquals(2, tables.get(0).getRowCount());
		assertEquals(1, tables.get(0).getValueAt(0, 0));
		assertEquals(2, tables.get(0).getValueAt(1, 0));
		assertEquals("b", tables.get(1).getColumnName(0));
		assertEquals(1, tables.get(1).getRowCount());
		assertEquals("x", tables.get(1).getValueAt(0, 0));
	}

	@Test
	void oneColumnAsTextGivesOneValuePerLine() throws Exception {
		output = OutputBuilder.toText();
		run("select name from (values ('a'),('b'),('c')) t(name);\n");

		StringBuilder text = new StringBuilder();
		texts(presenter.getView(), text);
		// Text output must show the header "--name", then a rule of 69 dashes, then one value per
		// line: a, b, c.
		assertTrue(text.toString().contains("--name\n" + "-".repeat(69) + "\na\nb\nc\n"), text.toString());
	}

	@Test
	void failedFileExportIsShownInTheMessages() throws Exception {
		// The folder "no-such-folder" does not exist, so writing the export file fails.
		output = OutputBuilder.toFile(new JsonExportAction(null), new File(folder, "no-such-folder/out.json"), null);
		run("SELECT 1 AS a;\n");

		StringBuilder text = new StringBuilder();
		texts(presenter.getView(), text);
		// The exception's class name must show up somewhere in the view's text.
		assertTrue(text.toString().contains("FileNotFoundException"), text.toString());
	}

	private static void texts(Component component, StringBuilder text) {
		if (component instanceof JTextComponent) {
			text.append(((JTextComponent) component).getText());
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				texts(child, text);
			}
		}
	}

	/**
	 * An error whose line counts from its batch (as SQL Server's driver and SQLRunnerException give
	 * it) is marked with the line of the whole script; PostgreSQL's own errors carry no line, so the
	 * failure is handed on with the batch line 1.
	 */
	@Test
	void failingStatementIsMarkedWithItsEditorLine() throws Exception {
		run("SELECT 1\nGO\nSELECT * FROM fr_no_such_table\n",
				e -> new SQLRunnerException(e.getMessage(), null, 0, 16, 1, null, e));

		List<Object> lines = new ArrayList<>();
		errorLines(presenter.getView(), lines);
		// The line is stored as a Long, so 3L is compared, not 3.
		assertEquals(List.of(3L), lines);
	}

	/**
	 * The ERROR_LINE attributes of the message texts; the results view double-click jumps there.
	 */
	private static void errorLines(Component component, List<Object> lines) {
		if (component instanceof JTextComponent) {
			// Looks at every leaf element under every paragraph of the root and keeps each
			// distinct line value once.
			Element root = ((JTextComponent) component).getDocument().getDefaultRootElement();
			for (int i = 0; i < root.getElementCount(); i++) {
				for (int j = 0; j < root.getElement(i).getElementCount(); j++) {
					Object line = root.getElement(i).getElement(j).getAttributes().getAttribute(ResultSetPresenter.ERROR_LINE_ATTRIBUTE);
					if (line != null && !lines.contains(line)) {
						lines.add(line);
					}
				}
			}
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				errorLines(child, lines);
			}
		}
	}
}
