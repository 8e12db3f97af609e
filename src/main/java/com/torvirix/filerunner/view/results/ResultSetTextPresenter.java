/*
 * Appends a result table to a text buffer. A single column is written under a dashed header with
 * one display value per line, while wider tables are drawn as a text grid by
 * TextResultSetConverter.
 */
package com.torvirix.filerunner.view.results;

import java.util.function.Consumer;

public class ResultSetTextPresenter {

    private final TextResultSetConverter ds = new TextResultSetConverter();

    public void present(IResultSetTable rsm, StringBuilder sb, Consumer<StringBuilder> flusher) {

        if (rsm.getColumnCount() == 1) {
            sb.append("---------------------------------------------------------------------\n--").append(rsm.getColumnName(0)).
                    append("\n---------------------------------------------------------------------\n");
            for (int i = 0; i < rsm.getRowCount(); i++) {
                sb.append(rsm.getValueForDisplay(i, 0)).append("\n");
                // Once the buffer passes 200000 characters, it is handed to the flusher after each
                // further row; this method does not clear it, so the hand-off repeats until the
                // flusher shrinks it.
                if (sb.length() > 200000) {
                    flusher.accept(sb);
                }
            }
        } else {
            sb.append(ds.convert(rsm));

        }

    }
}
