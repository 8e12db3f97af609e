package com.torvirix.filerunner.view.rsyntaxtextarea;

import java.awt.event.ActionEvent;

import javax.swing.SwingConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaEditorKit.NextVisualPositionAction;

/**
 * Caret move (left, right, down; with or without selecting) that steps over a CRLF line ending in
 * one go, so the caret never rests between its CR and LF. A move ends a column selection.
 */
public class NextVisualPositionActionWithNewLines extends NextVisualPositionAction {

	private final boolean select;
	private final int direction;

	public NextVisualPositionActionWithNewLines(String name, boolean select, int direction) {
		super(name, select, direction);
		this.select = select;
		this.direction = direction;
	}

	@Override
	public void actionPerformedImpl(ActionEvent e, RTextArea textArea) {
		if (textArea instanceof RSQLSyntaxTextArea) {
			((RSQLSyntaxTextArea) textArea).clearColumnSelection();
		}
		super.actionPerformedImpl(e, textArea);
		Caret caret = textArea.getCaret();
		int dot = caret.getDot();
		if (dot > 0 && isBetweenCrAndLf(textArea.getDocument(), dot)) {
			int fixed = direction == SwingConstants.EAST ? dot + 1 : dot - 1;
			if (select) {
				caret.moveDot(fixed);
			} else {
				caret.setDot(fixed);
			}
		}
	}

	private static boolean isBetweenCrAndLf(Document doc, int dot) {
		try {
			return dot + 1 <= doc.getLength() && "\r\n".equals(doc.getText(dot - 1, 2));
		} catch (BadLocationException e) {
			return false;
		}
	}
}
