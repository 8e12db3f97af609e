/*
 * Builds the Tools menu from three fixed entries plus user-defined external and SQL tools read
 * from config. rebuildToolMenu clears and refills the same IMenu; it runs from get() and again
 * after the external or SQL tool dialogs return, so edits appear in the existing menu. Each tool
 * becomes a MenuAction item with an optional key stroke parsed from its binding string. Saving a
 * snippet takes editor text and passes the resulting SQLTool to ToolHandler.
 */
package com.torvirix.filerunner.view.menu;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.MenuAction;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.Runner;
import com.torvirix.filerunner.view.RunnerModel;
import com.torvirix.filerunner.view.RunnerPresenter;
import com.torvirix.filerunner.view.tools.ExternalTool;
import com.torvirix.filerunner.view.tools.NewSnippetView;
import com.torvirix.filerunner.view.tools.SQLTool;
import com.torvirix.filerunner.view.tools.ToolHandler;
import com.torvirix.filerunner.view.tools.ToolRunner;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

@Singleton
public class ToolsMenu implements Provider<IMenu> {
	private final RunnerPresenter runnerPresenter;
	private final ToolRunner toolRunner;
	private final JFrame mainFrame;

	@Inject
	ToolsMenu(RunnerPresenter runnerPresenter, ToolRunner toolRunner, @Named("mainFrame") JFrame mainFrame) {
		this.runnerPresenter = runnerPresenter;
		this.toolRunner = toolRunner;
		this.mainFrame = mainFrame;
	}

	@Override
	public IMenu get() {
		IMenu menu = new Menu(MenuType.TOOLS);
		rebuildToolMenu(menu);
		return menu;
	}

	/**
	 * Clearing first keeps repeated rebuilds from duplicating items.
	 */
	private void rebuildToolMenu(IMenu menu) {
		menu.clear();

		// Group 0
		List<IMenuItem> mainItems = new ArrayList<>();
		JMenuItem extern =
 new MenuItemBuilder<>(JMenuItem::new)
			.caption("External tools...")
			.action(e -> handleExternalTools(menu))
			.icon(IconUtils.getSmallIcon("gear_run.png"))
			.build();
		mainItems.add(new MenuItem(extern));
		JMenuItem sql = new MenuItemBuilder<>(JMenuItem::new)
			.caption("SQL tools...")
			.action(e -> handleSQLTools(menu))
			.icon(IconUtils.getSmallIcon("table_sql_run.png"))
			.build();
		mainItems.add(new MenuItem(sql));
		JMenuItem snippet = new MenuItemBuilder<>(JMenuItem::new)
			.caption("Save snippet...")
			.action(e -> addSnippet())
			.icon(IconUtils.getSmallIcon("heart_add.png"))
			.build();
		mainItems.add(new MenuItem(snippet));

		IMenuItemGroup group = new MenuItemGroup(mainItems);
		menu.addItemGroup(group, 0);

		Config config = ConfigHandler.getConfig();
		List<ExternalTool> externals = config.getExternalTools();
		List<SQLTool> sqls = config.getSqlTools();

		// With no tools only group 0 remains, but triggerReload is still needed so the cleared and
		// refilled menu is refreshed.
		if (externals.size() == 0 && sqls.size() == 0) {
			menu.triggerReload();
			return;
		}

		List<IMenuItem> toolItems = new ArrayList<>();

		for (ExternalTool tool : externals) {
			KeyStroke keyStroke = null;
			if (StringUtils.isNotEmpty(tool.getBinding())) {
				// KeyStroke.getKeyStroke(String) parses forms such as "ctrl shift T" and returns
				// null for malformed text, leaving the item without a shortcut.
				keyStroke = KeyStroke.getKeyStroke(tool.getBinding());
			}

			// The lambda captures this iteration's tool, so each item runs its own tool.
			MenuAction menuAction =
				new MenuAction(tool.getTitle(), null, null, keyStroke, () -> this.toolRunner.runTool(tool));

			toolItems.add(new MenuItem(new JMenuItem(menuAction)));
		}

		IMenuItemGroup externalGroup = new MenuItemGroup(toolItems);

		List<IMenuItem> sqlItems = new ArrayList<>();
		for (SQLTool sqltool : sqls) {
			KeyStroke keyStroke = null;
			if (StringUtils.isNotEmpty(sqltool.getBinding())) {
				keyStroke = KeyStroke.getKeyStroke(sqltool.getBinding());
			}

			MenuAction menuAction =
				new MenuAction(sqltool.getTitle(),
					null,
					null,
					keyStroke,
					() -> this.runnerPresenter.runSQLTool(sqltool));
			JMenuItem menuItem = new JMenuItem(menuAction);
			// SQL tools not marked for the menu still get an item, created invisible.
			menuItem.setVisible(sqltool.isShowInMenu());
			sqlItems.add(new MenuItem(menuItem));
		}

		IMenuItemGroup sqlToolGroup = new MenuItemGroup(sqlItems);

		// Empty groups are not added; external tools go to group 1 and SQL tools to group 2.
		if (toolItems.size() > 0)
			menu.addItemGroup(externalGroup, 1);

		if (sqlItems.size() > 0)
			menu.addItemGroup(sqlToolGroup, 2);

		menu.triggerReload();
	}

	private void addSnippet() {
		NewSnippetView snippetView = new NewSnippetView();
		// A non-empty selected script is preferred; otherwise the full text of the current editor,
		// cast to RSyntaxTextArea, is offered.
		String selectedScript = ((Runner) ((RunnerModel) this.runnerPresenter.getModel()).getObject()).getSelectedScript();
		SQLTool snippet =
			snippetView.addSnippet(
				mainFrame,
					(selectedScript != null && selectedScript.length() > 0)
						? selectedScript
						: ((RSyntaxTextArea) ((RunnerModel) runnerPresenter.getModel()).getCurrentEditor().getValue())
						.getText());
		// A null result from the dialog adds nothing.
		if (snippet != null) {
			ToolHandler.addSnippet(snippet);
		}
	}

	/**
	 * The menu is rebuilt after the dialog so changed tools show at once.
	 */
	private void handleExternalTools(IMenu menu) {
		ToolHandler.handleExternalTools(mainFrame);
		rebuildToolMenu(menu);
	}

	private void handleSQLTools(IMenu menu) {
		ToolHandler.handleSQLTools(mainFrame);
		rebuildToolMenu(menu);
	}
}
