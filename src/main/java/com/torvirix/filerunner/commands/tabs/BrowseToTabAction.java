/*
 * Passes the current tab's file, as a File built from its file name, to ProcessUtils.browseToFile.
 */
package com.torvirix.filerunner.commands.tabs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.core.ProcessUtils;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabManager;

import java.awt.event.ActionEvent;
import java.io.File;

@Singleton
public class BrowseToTabAction implements FileRunnerAction, TabAction {

	@Inject
	TabManager tabManager;

	@Override
	public void actionPerformed(ActionEvent e) {
		TabContent tc = this.tabManager.currentTab();
		// With no tab open the command does nothing.
		if (tc != null) {
			this.executeForTab(tc);
		}
	}

	@Override
	public String id() {
		return "browse-to-tab-action";
	}

	/**
	 * Also callable directly with any tab, not only the current one.
	 */
	@Override
	public void executeForTab(TabContent tc) {
		ProcessUtils.browseToFile(new File(tc.getFileName()));
	}
}
