/*
 * Opens a separate window that compares the current editor text with the text on the clipboard,
 * using a DiffViewer placed in a JMemoryFrame.
 */
package com.torvirix.filerunner.commands.diff;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.core.ClipboardUtils;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.siggemannen.datacomparer.DiffViewer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JFrame;

@Singleton
public class DiffCommandAction implements FileRunnerAction {

	private IEditorManager manager;

	@Inject
	public DiffCommandAction(IEditorManager manager) {
		this.manager = manager;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		JMemoryFrame jf = new JMemoryFrame("Diff view", "diff-main-window");

		// The editor text goes first in the array handed to the viewer and the clipboard text
		// second.
		String f1 = this.manager.getCurrentText();
		String f2 = ClipboardUtils.getStringDataFromClipboard();

		new DiffViewer(jf.getContentPane(), new String[] { f1, f2 });

		// Falls back to 640x480 only when the frame got no size from its stored settings; pack
		// then applies that preferred size.
		if (!jf.isSizeSetFromSettings()) {
			jf.setPreferredSize(new Dimension(640, 480));
			jf.pack();
		}
		jf.setLocationRelativeTo(null);
		jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		jf.setVisible(true);
	}

	@Override
	public String id() {
		return "diff-main";
	}
}
