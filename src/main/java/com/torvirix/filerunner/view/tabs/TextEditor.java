/*
 * Pairs a syntax text area with the component placed in the tab and exposes the area's text as the
 * tab's data.
 */
package com.torvirix.filerunner.view.tabs;

import javax.swing.JComponent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class TextEditor implements ITabEditor<RSyntaxTextArea> {

	private RSyntaxTextArea editor;
	private JComponent mainComponent;

	public TextEditor(final RSyntaxTextArea editor, final JComponent mainComponent) {
		this.editor = editor;
		this.mainComponent = mainComponent;
	}

	@Override
	public RSyntaxTextArea getEditorComponent() {
		return editor;
	}

	@Override
	public String getData() {
		return editor.getText();
	}

	@Override
	public JComponent getMainComponent() {
		return mainComponent;
	}

	@Override
	public TabContent resyncElementBeforeDelete(final TabContent element) {

		// Before deletion, a file-backed element takes the editor's current text, and any other
		// element is returned unchanged.
		if (element.isAFile() && editor != null) {
			element.setContent(editor.getText());
		}

		return element;
	}

}
