/*
 * Typed-key action that runs TextPaneUtil.fixDotAndMarks on the text area before the library's
 * normal insertion of the typed character.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import java.awt.event.ActionEvent;

import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextAreaEditorKit.DefaultKeyTypedAction;

public class DefaultKeyTypedActionWithNewLines extends DefaultKeyTypedAction {
	public void actionPerformedImpl(ActionEvent e, RTextArea sta) {
		TextPaneUtil.fixDotAndMarks(sta);
		super.actionPerformedImpl(e, sta);

	}
}
