/*
 * Opens a new tab titled "Diff" with empty text through the shared TabManager, passing
 * "filerunner/diff" as the third argument.
 */
package com.torvirix.filerunner.commands.diff;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.view.tabs.TabManager;

import java.awt.event.ActionEvent;

@Singleton
public class DiffEditorAction implements FileRunnerAction {

	private final TabManager manager;

	@Inject
	DiffEditorAction(TabManager manager) {
		this.manager = manager;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		manager.add("Diff", "", "filerunner/diff");
	}

	@Override
	public String id() {
		// This id differs from "diff-main", which opens the window-based diff instead.
		return "diff-main-editor";
	}
}
