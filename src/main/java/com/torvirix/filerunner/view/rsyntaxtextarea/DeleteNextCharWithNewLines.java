/*
 * Forward delete for the editor: read-only or disabled areas get error feedback, column selections
 * go to TextPaneUtil, a CRLF after a bare caret is removed in one edit, and every other case falls
 * to the library action.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import java.awt.event.ActionEvent;

import javax.swing.UIManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaEditorKit.DeleteNextCharAction;

/**
 * Delete that removes a CRLF line break as one, so no lone LF is left behind, and deletes forward
 * on every line of a column selection.
 */
public class DeleteNextCharWithNewLines extends DeleteNextCharAction {

	@Override
	public void actionPerformedImpl(ActionEvent e, RTextArea textArea) {
		if (!textArea.isEditable() || !textArea.isEnabled()) {
			UIManager.getLookAndFeel().provideErrorFeedback(textArea);
			return;
		}
		if (textArea instanceof RSQLSyntaxTextArea && ((RSQLSyntaxTextArea) textArea).isColumnSelection()) {
			TextPaneUtil.replaceColumnSelection((RSQLSyntaxTextArea) textArea, "", Boolean.TRUE);
			return;
		}
		TextPaneUtil.fixDotAndMarks(textArea);
		Caret caret = textArea.getCaret();
		int dot = caret.getDot();
		Document doc = textArea.getDocument();
		// Only a caret with no selection and two characters after it is checked; in a 10-character
		// text, dot 8 reads offsets 8 and 9, while dot 9 goes to the default.
		if (dot == caret.getMark() && dot + 2 <= doc.getLength()) {
			try {
				if ("\r\n".equals(doc.getText(dot, 2))) {
					doc.remove(dot, 2);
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
