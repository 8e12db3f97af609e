/*
 * Narrows the parent action's word selection by dropping carriage returns and line feeds from both
 * ends, reselecting only when a bound moved, then calling TextPaneUtil.fixDotAndMarks.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import java.awt.event.ActionEvent;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaEditorKit.SelectWordAction;

/**
 * Word selection (double click) that leaves the line ending out of the selection.
 */
public class SelectWordActionWithNewLines extends SelectWordAction {

	@Override
	public void actionPerformedImpl(ActionEvent e, RTextArea textArea) {
		super.actionPerformedImpl(e, textArea);
		Document doc = textArea.getDocument();
		int start = textArea.getSelectionStart();
		int end = textArea.getSelectionEnd();
		try {
			// The end is trimmed first, so a selection made only of line breaks collapses to an
			// empty one at its start.
			while (end > start && isLineBreak(doc.getText(end - 1, 1))) {
				end--;
			}
			while (start < end && isLineBreak(doc.getText(start, 1))) {
				start++;
			}
		} catch (BadLocationException ex) {
			// A failed read keeps the parent's selection and skips fixDotAndMarks.
			return;
		}
		if (start != textArea.getSelectionStart() || end != textArea.getSelectionEnd()) {
			textArea.select(start, end);
		}
		TextPaneUtil.fixDotAndMarks(textArea);
	}

	private static boolean isLineBreak(String c) {
		return "\r".equals(c) || "\n".equals(c);
	}
}
