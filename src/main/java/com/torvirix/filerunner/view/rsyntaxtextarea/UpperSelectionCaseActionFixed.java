/*
 * Upper-cases the selection. If the text area is read-only or disabled, it only gives error
 * feedback. A column selection in an RSQLSyntaxTextArea is replaced through TextPaneUtil, and any
 * other selection goes to the inherited action.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import java.awt.event.ActionEvent;

import javax.swing.UIManager;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaEditorKit;

/**
 * Fixed upper case action.
 */
public class UpperSelectionCaseActionFixed
		extends
			RTextAreaEditorKit.UpperSelectionCaseAction {
	@Override
	public void actionPerformedImpl(ActionEvent e, RTextArea textArea) {
		if (!textArea.isEditable() || !textArea.isEnabled()) {
			UIManager.getLookAndFeel().provideErrorFeedback(textArea);
			return;
		}

		if (textArea instanceof RSQLSyntaxTextArea
				&& ((RSQLSyntaxTextArea) textArea).isColumnSelection()) {
			TextPaneUtil.replaceColumnSelection((RSQLSyntaxTextArea) textArea,
					String::toUpperCase, null);
		} else {
			// Wrapping the inherited action in an atomic edit lets one undo reverse it.
			try {
				textArea.beginAtomicEdit();
				super.actionPerformedImpl(e, textArea);
			} finally {
				textArea.endAtomicEdit();
			}
		}
	}
}
