package com.torvirix.filerunner.sql.sqlserver;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * The caret's offset in an editor, taken when the position is made.
 */
public class CaretPosition {
    private final int index;

    public CaretPosition(RSyntaxTextArea textArea) {
        this.index = textArea.getCaretPosition();
    }

    public int getIndex() {
        return index;
    }
}
