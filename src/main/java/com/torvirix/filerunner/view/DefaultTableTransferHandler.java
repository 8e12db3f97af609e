package com.torvirix.filerunner.view;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.plaf.basic.core.BasicTransferable;

/**
 * Copy and drag of the selected cells of a result table, as tab separated text and as an HTML
 * table. Cells are taken as the table displays them. Nothing can be pasted or dropped.
 */
public class DefaultTableTransferHandler extends TransferHandler {

    @Override
    public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override
    protected Transferable createTransferable(JComponent c) {
        if (!(c instanceof JTable)) {
            return null;
        }
        JTable table = (JTable) c;
        int[] rows = table.getSelectedRows();
        int[] cols = table.getSelectedColumns();
        if (rows.length == 0 || cols.length == 0) {
            return null;
        }
        StringBuilder plain = new StringBuilder();
        StringBuilder html = new StringBuilder("<html>\n<body>\n<table>\n");
        for (int r = 0; r < rows.length; r++) {
            html.append("<tr>\n");
            for (int col = 0; col < cols.length; col++) {
                String value = getCellText(table, rows[r], cols[col]);
                plain.append(value);
                if (col + 1 < cols.length) {
                    plain.append('\t');
                }
                html.append("  <td>").append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</td>\n");
            }
            if (r + 1 < rows.length) {
                plain.append('\n');
            }
            html.append("</tr>\n");
        }
        html.append("</table>\n</body>\n</html>");
        // A single cell is pasted as plain text in both flavors, so it doesn't become a table.
        return new BasicTransferable(plain.toString(), rows.length == 1 && cols.length == 1 ? plain.toString() : html.toString());
    }

    private static String getCellText(JTable table, int row, int column) {
        if (table instanceof JXTable) {
            String s = ((JXTable) table).getStringAt(row, column);
            return s != null ? s : "";
        }
        Object value = table.getValueAt(row, column);
        return value != null ? value.toString() : "";
    }
}
