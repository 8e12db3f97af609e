// Stand-in for the outside library com.siggemannen.binding: a DocumentListener that funnels text changes into
// one method.
package com.siggemannen.binding;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public abstract class ADocumentAdapter implements DocumentListener {

	@Override
	public void insertUpdate(DocumentEvent e) {
		setValueFromDocument(e);
	}

	@Override
	public void removeUpdate(DocumentEvent e) {
		setValueFromDocument(e);
	}

	/**
	 * Attribute changes leave the text as it is, so they are not passed on.
	 */
	@Override
	public void changedUpdate(DocumentEvent e) {
	}

	protected abstract void setValueFromDocument(DocumentEvent e);
}
