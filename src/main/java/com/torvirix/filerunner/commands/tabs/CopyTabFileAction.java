/*
 * Puts the current tab's file on the system clipboard as a one-element file list wrapped in a
 * FileTransferable, rather than as text.
 */
package com.torvirix.filerunner.commands.tabs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.core.FileTransferable;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabManager;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Arrays;

@Singleton
public class CopyTabFileAction implements FileRunnerAction, TabAction {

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
		return "copy-file-tab-action";
	}

	@Override
	public void executeForTab(TabContent tc) {
		File f = new File(tc.getFileName());
		FileTransferable ft = new FileTransferable(Arrays.asList(f));
		// The same object serves as both contents and clipboard owner, since setContents takes
		// both; as owner it is notified when other contents replace it.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ft, ft);
	}
}
