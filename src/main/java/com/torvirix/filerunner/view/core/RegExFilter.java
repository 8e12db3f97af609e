package com.torvirix.filerunner.view.core;

import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Lets text into a document only when the typed or pasted text matches the regex as a whole, e.g.
 * "\\d+" for digits only. Removing text is always allowed.
 */
public class RegExFilter extends DocumentFilter {

	private final Pattern pattern;

	public RegExFilter(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	@Override
	public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
		if (text == null || text.isEmpty() || pattern.matcher(text).matches()) {
			super.insertString(fb, offset, text, attr);
		}
	}

	@Override
	public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
		if (text == null || text.isEmpty() || pattern.matcher(text).matches()) {
			super.replace(fb, offset, length, text, attrs);
		}
	}
}
