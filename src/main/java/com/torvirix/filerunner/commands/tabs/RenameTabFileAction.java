/*
 * File-rename counterpart of the tab-rename command: both look up the current tab the same way and
 * differ only in calling renameFile instead of renameTab.
 */
package com.torvirix.filerunner.commands.tabs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabManager;

import java.awt.event.ActionEvent;

@Singleton
public class RenameTabFileAction implements FileRunnerAction, TabAction {

	@Inject
	TabManager tabManager;

	@Override
	public void actionPerformed(ActionEvent e) {
		TabContent tc = this.tabManager.currentTab();
		// Skipped when no tab is open.
		if (tc != null) {
			this.executeForTab(tc);
		}
	}

	@Override
	public String id() {
		return "rename-file-tab-action";
	}

	@Override
	public void executeForTab(TabContent tc) {
		this.tabManager.renameFile(tc);
	}
}
