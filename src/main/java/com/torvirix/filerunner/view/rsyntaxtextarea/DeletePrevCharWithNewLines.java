/*
 * Backspace for the editor, mirroring the forward delete: read-only or disabled areas get error
 * feedback, column selections go to TextPaneUtil, a CRLF just before a bare caret is removed in
 * one edit, and the rest falls to the library action.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import java.awt.event.ActionEvent;

import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaEditorKit.DeletePrevCharAction;

/**
 * Backspace that removes a CRLF line break as one, so no lone CR is left behind, and deletes
 * backwards on every line of a column selection.
 */
public class DeletePrevCharWithNewLines extends DeletePrevCharAction {

	@Override
	public void actionPerformedImpl(ActionEvent e, RTextArea textArea) {
		if (!textArea.isEditable() || !textArea.isEnabled()) {
			UIManager.getLookAndFeel().provideErrorFeedback(textArea);
			return;
		}
		if (textArea instanceof RSQLSyntaxTextArea && ((RSQLSyntaxTextArea) textArea).isColumnSelection()) {
			TextPaneUtil.replaceColumnSelection((RSQLSyntaxTextArea) textArea, "", Boolean.FALSE);
			return;
		}
		TextPaneUtil.fixDotAndMarks(textArea);
		Caret caret = textArea.getCaret();
		int dot = caret.getDot();
		// dot > 1 leaves room for two characters before the caret; at dot 5 offsets 3 and 4 are
		// read, while dot 1 goes straight to the default backspace.
		if (dot == caret.getMark() && dot > 1) {
			Document doc = textArea.getDocument();
			try {
				if ("\r\n".equals(doc.getText(dot - 2, 2))) {
					doc.remove(dot - 2, 2);
					return;
				}
			} catch (BadLocationException ex) {
				UIManager.getLookAndFeel().provideErrorFeedback(textArea);
				return;
			}
		}
		super.actionPerformedImpl(e, textArea);
	}
}
