/*
 * Tab-insert action that runs TextPaneUtil.fixDotAndMarks on the text area before the library
 * inserts the tab.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import java.awt.event.ActionEvent;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaEditorKit.InsertTabAction;

public class InsertTabActionWithNewLines extends InsertTabAction {

	public void actionPerformedImpl(ActionEvent e, RTextArea textArea) {
		TextPaneUtil.fixDotAndMarks(textArea);
		super.actionPerformedImpl(e, textArea);
	}
}
