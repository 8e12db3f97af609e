/*
 * Lists the delimiter styles for splitting pasted text, each with a display label returned through
 * ILabel.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.csv;

import com.torvirix.filerunner.view.core.ILabel;

public enum TextStyle implements ILabel {
    TAB_SEPARATED("Tab separated"),
    SPACE_SEPARATED("Space separated"),
    PIPE_SEPARATED("Pipe | separated"),
    COMMA_SEPARATED("Comma , separated");

    /**
     * The label is set once per constant by the constructor.
     */
    private String label;

    TextStyle(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

}
