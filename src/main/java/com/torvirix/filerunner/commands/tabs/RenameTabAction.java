/*
 * Hands the current tab to TabManager.renameTab, which does the renaming; with no tab open nothing
 * happens.
 */
package com.torvirix.filerunner.commands.tabs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabManager;

import java.awt.event.ActionEvent;

@Singleton
public class RenameTabAction implements FileRunnerAction, TabAction {

	@Inject
	TabManager tabManager;

	@Override
	public void actionPerformed(ActionEvent e) {
		TabContent tc = this.tabManager.currentTab();
		if (tc != null) {
			this.executeForTab(tc);
		}
	}

	@Override
	public String id() {
		return "rename-tab-action";
	}

	/**
	 * Works on the given tab, which need not be the current one, because TabAction callers may
	 * pass any tab.
	 */
	@Override
	public void executeForTab(TabContent tc) {
		this.tabManager.renameTab(tc);
	}

}
