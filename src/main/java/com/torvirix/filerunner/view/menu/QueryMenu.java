/*
 * Builds the Query menu as a Guice-provided IMenu: checkbox items tied to config settings, a group
 * of dialog commands (activity, object browser, jobs), quick open, a mutually exclusive set of
 * result output modes and a clear-tab command. The injected action objects mainly supply key
 * bindings, looked up through ConfigHandler.getForCommand. Most nested actions are marker actions
 * carrying only an id and an optional default key stroke, while the menu items do the work through
 * their own listeners. The output-mode items read and write the output format in the shared
 * configuration, saving it in the background on each change.
 */
package com.torvirix.filerunner.view.menu;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.AMarkerAction;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.OutputFormat;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.RunnerModel;
import com.torvirix.filerunner.view.RunnerPresenter;
import com.torvirix.filerunner.view.activity.ActivityPresenter;
import com.torvirix.filerunner.view.activity.MonitorPanel;
import com.torvirix.filerunner.view.core.ITableSerializer;
import com.torvirix.filerunner.view.editors.ObjectExplorer;
import com.torvirix.filerunner.view.jobs.JobAction;
import com.torvirix.filerunner.view.project.ProjectTreeHandler;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

@Singleton
public class QueryMenu implements Provider<IMenu> {
	private final RunnerPresenter runnerPresenter;
	private final ClearResultForExecutionAction clearResultsAction;
	private final ResultsToTextAction textAction;
	private final ResultsToGridAction gridAction;
	private final ResultsToFileAction fileAction;
	private final ResultsToScriptAction scriptAction;
	private final ClearExecutionAction clearExecutionAction;
	private final ObjectBrowseAction browseAction;
	private final ActivityAction activityAction;
	private final JobAction jobAction;
	private QuickOpenAction quickOpen;

	@Inject
	QueryMenu(
			RunnerPresenter runnerPresenter,
			ClearResultForExecutionAction clearResultsAction,
			ResultsToTextAction textAction,
			ResultsToGridAction gridAction,
			ClearExecutionAction clearExecutionAction,
			ObjectBrowseAction browseAction,
			ActivityAction activityAction,
			ResultsToFileAction fileAction,
			ResultsToScriptAction scriptAction,
			JobAction jobAction,
			QuickOpenAction quickOpen) {
		this.runnerPresenter = runnerPresenter;
		this.clearResultsAction = clearResultsAction;
		this.textAction = textAction;
		this.gridAction = gridAction;
		this.fileAction = fileAction;
		this.clearExecutionAction = clearExecutionAction;
		this.browseAction = browseAction;
		this.activityAction = activityAction;
		this.scriptAction = scriptAction;
		this.jobAction = jobAction;
		this.quickOpen = quickOpen;
	}

	/**
	 * Each call creates a fresh Menu with new Swing items; although the class is a singleton,
	 * get() does not cache the menu.
	 */
	@Override
	public IMenu get() {

		IMenu menu = new Menu(MenuType.QUERY);

		// Group 0

		JMenuItem newbieItem = new MenuItemBuilder<JCheckBoxMenuItem>(JCheckBoxMenuItem::new)
			.caption("Confirm before executing")
			.configSetting("query.newbiemode", false, false)
			.build();

		// The shortcut shown comes from the marker action's binding, but this item has no listener
		// of its own here and only toggles its config setting.
		JMenuItem clearItem = new MenuItemBuilder<JCheckBoxMenuItem>(JCheckBoxMenuItem::new)
			.caption("Clear results before execution")
			.key(ConfigHandler.getForCommand(this.clearResultsAction, null))
			.configSetting("query.clear_result_before_exec", true, false)
			.build();

		JMenuItem sticky = new MenuItemBuilder<JCheckBoxMenuItem>(JCheckBoxMenuItem::new)
			.caption("\"Sticky\" database per tab")
			.configSetting("query.sticky_database", true, false)
			.build();

		JMenuItem breakOnError = new MenuItemBuilder<JCheckBoxMenuItem>(JCheckBoxMenuItem::new)
			.caption("Cancel batch execution on first error")
			.configSetting("query.cancel_batch_execution_on_error", false, false)
			.build();

		// The four checkboxes are added one by one into group 0 rather than as one MenuItemGroup.
		menu.addItem(new MenuItem(newbieItem), 0);
		menu.addItem(new MenuItem(clearItem), 0);
		menu.addItem(new MenuItem(sticky), 0);
		menu.addItem(new MenuItem(breakOnError), 0);

		// Group 1

		JMenuItem activity = new MenuItemBuilder<JMenuItem>(JMenuItem::new)
			.caption("Show activity...")
			.action(activityAction)
			.icon(IconUtils.getSmallIcon("activity.png"))
			.key(ConfigHandler.getForCommand(this.activityAction, null))
			.build();

		JMenuItem browse = new MenuItemBuilder<JMenuItem>(JMenuItem::new)
			.caption("Browse objects...")
			.action(browseAction)
			.key(ConfigHandler.getForCommand(this.browseAction, null))
			.build();

		JMenuItem jobs = new MenuItemBuilder<JMenuItem>(JMenuItem::new)
			.caption("Manage jobs...")
			.action(jobAction)
			.icon(IconUtils.getSmallIcon("jobs.png"))
			.key(ConfigHandler.getForCommand(this.jobAction, null))
			.build();

		menu.addItemGroup(new MenuItemGroup(Arrays.asList(
			new MenuItem(activity),
			new MenuItem(browse),
			new MenuItem(jobs))), 1);

		// Group 20

		JMenuItem quick = new MenuItemBuilder<JMenuItem>(JMenuItem::new)
			.caption("Quick open...")
			.action(quickOpen)
			.key(ConfigHandler.getForCommand(quickOpen, null))
			.build();

		menu.addItem(new MenuItem(quick), 20);

		// Group 30

		ButtonGroup group = new ButtonGroup();

		// The listener stores this format in config, and the defaultValue supplier reports whether
		// config currently holds it, so the initial check state follows the saved format.
		JMenuItem textMode = new MenuItemBuilder<JCheckBoxMenuItem>(JCheckBoxMenuItem::new)
			.caption("View results as text")
			.icon(IconUtils.getSmallIcon("text.png"))
			.action(saveOutputConfig(OutputFormat.TEXT))
			.defaultValue(getOutputConfig(OutputFormat.TEXT))
			.key(ConfigHandler.getForCommand(this.textAction, null))
			.build();

		JMenuItem gridMode = new MenuItemBuilder<JCheckBoxMenuItem>(JCheckBoxMenuItem::new)
			.caption("View results as grid")
			.icon(IconUtils.getSmallIcon("table.png"))
			.action(saveOutputConfig(OutputFormat.TABLE))
			.defaultValue(getOutputConfig(OutputFormat.TABLE))
			.key(ConfigHandler.getForCommand(this.gridAction, null))
			.build();

		JMenuItem fileMode = new MenuItemBuilder<JCheckBoxMenuItem>(JCheckBoxMenuItem::new)
			.caption("Export results directly to file")
			.icon(IconUtils.getSmallIcon("export2.png"))
			.action(saveOutputConfig(OutputFormat.FILE))
			.defaultValue(getOutputConfig(OutputFormat.FILE))
			.key(ConfigHandler.getForCommand(this.fileAction, null))
			.build();

		JMenuItem scriptMode = new MenuItemBuilder<JCheckBoxMenuItem>(JCheckBoxMenuItem::new)
			.caption("Script results")
			.icon(IconUtils.getSmallIcon("text.png"))
			.action(saveOutputConfig(OutputFormat.SCRIPT))
			.defaultValue(getOutputConfig(OutputFormat.SCRIPT))
			.key(ConfigHandler.getForCommand(this.scriptAction, null))
			.build();

		// The ButtonGroup makes the four checkboxes mutually exclusive, so selecting grid
		// deselects text, matching the single output format held in config.
		group.add(textMode);
		group.add(gridMode);
		group.add(fileMode);
		group.add(scriptMode);

		IMenuItemGroup resultGroup = new MenuItemGroup(Arrays.asList(
			new MenuItem(textMode),
			new MenuItem(gridMode),
			new MenuItem(fileMode),
			new MenuItem(scriptMode)));

		menu.addItemGroup(resultGroup, 30);

		// The work is done by calling the presenter directly; clearExecutionAction only provides
		// the key binding.
		JMenuItem remove = new MenuItemBuilder<JMenuItem>(JMenuItem::new)
			.caption("Clear current execution tab")
			.action((e) -> this.runnerPresenter.clearCurrentTabResults())
			.key(ConfigHandler.getForCommand(clearExecutionAction, null))
			.build();

		// This shares group 30 with the result-mode group added just above.
		menu.addItem(new MenuItem(remove), 30);

		return menu;
	}

	/**
	 * The ActionEvent is ignored; each click sets the format on the shared config and persists it
	 * without blocking the UI thread.
	 */
	private ActionListener saveOutputConfig(OutputFormat format) {
		return (e) -> {
			ConfigHandler.getConfig().setOutputFormat(format);
			ConfigHandler.saveInBackground();
		};
	}

	/**
	 * The supplier is evaluated on each read, so it compares against the format in config at that
	 * moment; enum constants allow the == comparison.
	 */
	private Supplier<Boolean> getOutputConfig(OutputFormat format) {
		return () ->  ConfigHandler.getConfig().getOutputFormat() == format;
	}

	/**
	 * A marker action with only an id and no default key stroke; QueryMenu uses it solely to look
	 * up the shortcut for the clear-before-execution checkbox.
	 */
	@Singleton
	static class ClearResultForExecutionAction extends AMarkerAction {

		ClearResultForExecutionAction() {
			super("clear-result-execution");
		}

	}

	/**
	 * Opens the object explorer with a search text taken from the selected script, or else from a
	 * single-line clipboard string, or else empty.
	 */
	@Singleton
	static class ObjectBrowseAction implements FileRunnerAction {
		private final ObjectExplorer explorer;
		private final RunnerModel model;

		@Inject
		ObjectBrowseAction(ObjectExplorer explorer, RunnerModel model) {
			this.explorer = explorer;
			this.model = model;
		}

		@Override
		public String id() {
			return "browse-objects";
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The selected script value is cast to String, so a non-String value here would throw
			// ClassCastException.
			String text = (String) this.model.getSelectedScript().getValue();

			// Only an empty or missing selection falls back to the clipboard.
			if (text == null || text.length() == 0) {
				try {
					// Any failure reading the clipboard (for example no string content) is
					// swallowed, leaving text null or empty for the checks below.
					Object data = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
					if (data != null) {
						text = data.toString();
					}
				} catch (Exception e2) {}

				if (text != null && text.length() > 0) {
					// (?s) lets . match line breaks, so any text containing CR or LF matches;
					// "users" is kept, while "select *\nfrom t" becomes "".
					if (text.matches("(?s).*[\n\r].*")) {
						text = "";
					}
				} else {
					// Normalising null to "" guarantees text is non-null at the trim() call below.
					text = "";
				}
			}

			// Surrounding whitespace is removed, and the explorer may receive an empty string.
			this.explorer.present(text.trim());
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			// Menu shortcut modifier (Ctrl, or Command on macOS) plus T.
			return KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		}
	}

	/**
	 * Delegates to the project tree handler's quick project opener.
	 */
	@Singleton
	static class QuickOpenAction implements FileRunnerAction {

		private ProjectTreeHandler handler;

		@Inject
		QuickOpenAction(ProjectTreeHandler handler) {
			this.handler = handler;
		}

		@Override
		public String id() {
			return "quickopen";
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// invokeLater runs the opener on the event dispatch thread after pending events are
			// processed, passing the original event through.
			SwingUtilities.invokeLater(() -> this.handler.getQuickProjectOpenerAction().actionPerformed(e));
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			// Menu shortcut modifier plus comma.
			return KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
		}
	}

	/**
	 * Opens the activity monitor over the databases of all known servers.
	 */
	@Singleton
	static class ActivityAction implements FileRunnerAction {

		private final JFrame mainFrame;
		private ITableSerializer serializer;

		@Inject
		ActivityAction(@Named("mainFrame") JFrame mainFrame, ITableSerializer serializer) {
			this.mainFrame = mainFrame;
			this.serializer = serializer;
		}

		@Override
		public String id() {
			return "activity";
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// distinct() uses equals, so servers sharing the same database object contribute it
			// once; each invocation builds a new presenter and a new MonitorPanel.
			ActivityPresenter presenter =
				new ActivityPresenter(
					DatabaseManager.getServerDatabases()
						.stream()
						.map(ServerDatabase::getDb)
						.distinct()
						.collect(Collectors.toList()),
					this.serializer);
			presenter.present(mainFrame, new MonitorPanel());
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			// Alt+A, fixed rather than based on the platform menu modifier.
			return KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.ALT_DOWN_MASK);
		}
	}

	/**
	 * Marker for the text output mode; its default key is menu modifier + Shift + T, and QueryMenu
	 * uses it only for the key lookup.
	 */
	@Singleton
	static class ResultsToTextAction extends AMarkerAction {

		ResultsToTextAction() {
			super(
				"results-to-text",
				KeyStroke.getKeyStroke(
					KeyEvent.VK_T,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));
		}

	}

	/**
	 * Marker for grid output, defaulting to menu modifier + Shift + G.
	 */
	@Singleton
	static class ResultsToGridAction extends AMarkerAction {

		ResultsToGridAction() {
			super(
				"results-to-grid",
				KeyStroke.getKeyStroke(
					KeyEvent.VK_G,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));
		}

	}

	/**
	 * Marker for file export output, defaulting to menu modifier + Shift + F.
	 */
	@Singleton
	static class ResultsToFileAction extends AMarkerAction {

		ResultsToFileAction() {
			super(
				"results-to-file",
				KeyStroke.getKeyStroke(
					KeyEvent.VK_F,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));
		}

	}

	/**
	 * Marker for script output with no default key stroke, unlike the other three modes.
	 */
	@Singleton
	static class ResultsToScriptAction extends AMarkerAction {

		ResultsToScriptAction() {
			super("results-to-script");
		}

	}

	/**
	 * Marker for clearing the current execution tab, defaulting to menu modifier + Shift + R.
	 */
	@Singleton
	static class ClearExecutionAction extends AMarkerAction {

		ClearExecutionAction() {
			super(
				"clear-execution-tab",
				KeyStroke.getKeyStroke(
					KeyEvent.VK_R,
					Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK));
		}

	}
}
