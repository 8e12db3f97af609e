/*
 * Copies the current tab's file name string to the clipboard as text, exactly as the tab stores
 * it.
 */
package com.torvirix.filerunner.commands.tabs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.core.ClipboardUtils;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabManager;

import java.awt.event.ActionEvent;

@Singleton
public class CopyFilePathAction implements FileRunnerAction, TabAction {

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
		return "copy-file-ath-tab-action";
	}

	/**
	 * Unlike the file-name copy, no File is built, so whatever path form the tab holds is copied
	 * unchanged.
	 */
	@Override
	public void executeForTab(TabContent tc) {
		ClipboardUtils.setStringDataToClipboard(tc.getFileName());
	}
}
