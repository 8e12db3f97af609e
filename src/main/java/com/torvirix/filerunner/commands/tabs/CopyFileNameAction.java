/*
 * Copies the bare name of the current tab's file to the clipboard as text.
 */
package com.torvirix.filerunner.commands.tabs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.core.ClipboardUtils;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabManager;

import java.awt.event.ActionEvent;
import java.io.File;

@Singleton
public class CopyFileNameAction implements FileRunnerAction, TabAction {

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
		return "copy-file-name-tab-action";
	}

	/**
	 * File.getName keeps only the last path element, so a tab file "/work/q/report.sql" copies as
	 * "report.sql"; building the File does not touch the disk.
	 */
	@Override
	public void executeForTab(TabContent tc) {
		File f = new File(tc.getFileName());
		ClipboardUtils.setStringDataToClipboard(f.getName());
	}
}
