package com.torvirix.filerunner.core;

import com.torvirix.filerunner.imports.core.DocumentSizeFilter;
import com.siggemannen.binding.ADocumentAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.AbstractDocument;

public class PreferenceHelper {

	/**
	 * Binds a radio button preference logic with values and an optional text value
	 * The last radio button will enable the text field
	 * Will also setup binding of text to radio button
	 * @param maxTextboxWidth make text field length limited to parameter, or unlimited if 0 or less
	 *
	 */
	public static PreferenceValue bind(List<JRadioButton> combos, List<String> values, JTextField other, int maxTextboxWidth) {
		if (maxTextboxWidth > 0 && other.getDocument() instanceof AbstractDocument) {
			((AbstractDocument) other.getDocument()).setDocumentFilter(new DocumentSizeFilter(maxTextboxWidth));
		}
		PreferenceValue pv = new PreferenceValue();
		for (int i = 0; i < combos.size(); i++) {
			// Every button but the last sets the value at its own index, then clears and disables
			// the text field. values needs at least combos.size() - 1 entries.
			if (i+1 != combos.size()) {
				// A copy of i is needed because the lambda can only capture effectively final
				// locals.
				int x = i;
				ActionListener actionListener = l -> {
					pv.setValue(values.get(x));
					other.setEnabled(false);
					other.setText("");
				};
				combos.get(i).addActionListener(actionListener);
				if (i == 0) {
					// Apply the first option's value as the default
					actionListener.actionPerformed(new ActionEvent(combos.get(0), 0, ""));
				}
			} else {
				ActionListener actionListener = l -> {
					// The last button takes the field's current text as the value and enables the
					// field for editing.
					pv.setValue(other.getText());
					other.setEnabled(true);
				};
				combos.get(i).addActionListener(actionListener);
			}
		}
		other.getDocument().addDocumentListener(
				new ADocumentAdapter() {
					protected void setValueFromDocument(DocumentEvent e) {
						// Text edits change the value only while the last button is selected.
						if (combos.get(combos.size()-1).isSelected()) {
							pv.setValue(other.getText());
						}
					}
				});
		// setSelected fires no action listeners, which is why the default value was applied above
		// by calling the first listener directly. combos must not be empty.
		combos.get(0).setSelected(true);
		return pv;
	}

	public static class PreferenceValue {
		private String value;

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}
	}

}
