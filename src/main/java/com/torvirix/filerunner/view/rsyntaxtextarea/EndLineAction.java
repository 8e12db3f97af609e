package com.torvirix.filerunner.view.rsyntaxtextarea;

import java.awt.event.ActionEvent;

import javax.swing.text.DefaultEditorKit;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaEditorKit;

/**
 * End (and Shift+End when select is set) that stops in front of the line ending, also a CRLF one,
 * instead of between its CR and LF.
 */
public class EndLineAction extends RTextAreaEditorKit.EndLineAction {

	public EndLineAction(boolean select) {
		super(select ? DefaultEditorKit.selectionEndLineAction : DefaultEditorKit.endLineAction, select);
	}

	@Override
	public void actionPerformedImpl(ActionEvent e, RTextArea textArea) {
		if (textArea instanceof RSQLSyntaxTextArea) {
			((RSQLSyntaxTextArea) textArea).clearColumnSelection();
		}
		super.actionPerformedImpl(e, textArea);
		TextPaneUtil.fixDotAndMarks(textArea);
	}
}
