package com.torvirix.filerunner.imports.core;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Keeps a document at most maxCharacters long; an edit that would make it longer is refused with
 * a beep.
 */
public class DocumentSizeFilter extends DocumentFilter {

    private final int maxCharacters;

    public DocumentSizeFilter(int maxCharacters) {
        this.maxCharacters = maxCharacters;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
        if (text == null || fb.getDocument().getLength() + text.length() <= maxCharacters) {
            super.insertString(fb, offset, text, attr);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
        // The replaced part is removed first, so typing over a selected character is allowed.
        int added = text == null ? 0 : text.length();
        if (fb.getDocument().getLength() - length + added <= maxCharacters) {
            super.replace(fb, offset, length, text, attrs);
        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }
}
