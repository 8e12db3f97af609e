/*
 * With whole-line copy enabled in the config, the action bound to the platform copy shortcut runs
 * with no selection. The system clipboard must then hold the caret's whole line, including its
 * CRLF.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class WholeLineCopyKeyTest {

	@Test
	void ctrlCWithoutSelectionCopiesTheLineThroughTheTransferHandler() throws Exception {
		Config config = new Config();
		// The setting goes into ConfigHandler before the area is created.
		config.setConfigValue(Config.EDITING_CP_LINE_SETTINGS, true);
		ConfigHandler.setConfig(config);
		String[] copied = new String[1];
		SwingUtilities.invokeAndWait(() -> {
			RSQLSyntaxTextArea area = new RSQLSyntaxTextArea("select 1\r\nselect 2\r\n", "text/tsql");
			area.setCaretPosition(3);
			// getMenuShortcutKeyMask gives the platform's shortcut modifier, so this is the same
			// stroke a user would press.
			KeyStroke ctrlC = KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
			// Resolves the stroke to its action name and then to its action, as key dispatch
			// would.
			Action copy = area.getActionMap().get(area.getInputMap().get(ctrlC));
			copy.actionPerformed(new ActionEvent(area, ActionEvent.ACTION_PERFORMED, "copy"));
			try {
				copied[0] = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// Caret 3 is inside "select 1", so the first line is copied together with its CRLF.
		assertEquals("select 1\r\n", copied[0]);
	}
}
