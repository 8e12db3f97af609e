/*
 * Lower-cases the selection, and handles column selections in an RSQLSyntaxTextArea itself, since
 * the inherited action works on a plain stream selection.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import java.awt.event.ActionEvent;

import javax.swing.UIManager;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaEditorKit;

public class LowerSelectionCaseActionFixed extends RTextAreaEditorKit.LowerSelectionCaseAction {

	public void actionPerformedImpl(ActionEvent e, RTextArea textArea) {

		if (textArea.isEditable() && textArea.isEnabled()) {
			// A column selection is rewritten cell by cell through
			// TextPaneUtil.replaceColumnSelection, with toLowerCase as the transform.
			if (textArea instanceof RSQLSyntaxTextArea && ((RSQLSyntaxTextArea)textArea).isColumnSelection()) {
				TextPaneUtil.replaceColumnSelection((RSQLSyntaxTextArea)textArea, (str)->{return str.toLowerCase();} , null);
			} else {
				try {
					// Wrapping the inherited action in an atomic edit makes the change a single
					// undo step.
					textArea.beginAtomicEdit();
					super.actionPerformedImpl(e, textArea);
				} finally {
					textArea.endAtomicEdit();
				}
				
			}
		} else {
			// A read-only or disabled area gets the look-and-feel's error feedback and stays
			// unchanged.
			UIManager.getLookAndFeel().provideErrorFeedback(textArea);
		}

	}


}
