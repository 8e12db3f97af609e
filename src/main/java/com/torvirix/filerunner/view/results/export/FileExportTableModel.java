/*
 * Table model for the exported-file list: each row is one FileResult, mapped to eight columns,
 * four data columns followed by four button columns. The button columns return fixed captions and
 * are the only editable cells, and edits are ignored.
 */
package com.torvirix.filerunner.view.results.export;

import com.torvirix.filerunner.core.ListTableElementModel;

import java.util.Arrays;
import java.util.List;

public class FileExportTableModel extends ListTableElementModel<FileResult, String> {
    /**
     * The indexes must follow the order of the header names passed to the superclass: 0 Server up
     * to 7 Copy file.
     */
    final static int COPY_COLUMN = 7;
    final static int COPY_PATH_COLUMN = 6;
    final static int OPEN_COLUMN = 5;
    final static int BROWSE_COLUMN = 4;
    final static int FILE_COLUMN = 3;
    final static int RESULTSET_COLUMN = 2;
    final static int DATABASE_COLUMN = 1;
    final static int SERVER_COLUMN = 0;

    public FileExportTableModel(final List<FileResult> results) {
        super(results, Arrays.asList("Server", "Database", "Resultset", "File", "Browse to", "Open", "Copy file path", "Copy file"));
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        // A missing row yields null for every column instead of an exception.
        final FileResult acp = getValueAt(row);

        if (acp == null) {
            return null;
        }

        switch (column) {
        case SERVER_COLUMN:
            return acp.getServer();
        case DATABASE_COLUMN:
            return acp.getDatabase();
        case RESULTSET_COLUMN:
            // Shows the result set when the row has one, otherwise its label, which is why the
            // column renderer must handle both.
            return acp.getResultSet() != null ? acp.getResultSet() : acp.getLabel();
        case FILE_COLUMN:
            return acp.getFile();
        case BROWSE_COLUMN:
            return "Browse to";
        case OPEN_COLUMN:
            return "Open";
        case COPY_PATH_COLUMN:
            return "Copy path";
        case COPY_COLUMN:
            return "Copy";
        default:
            // Any index outside 0 to 7 fails loudly.
            throw new RuntimeException("Unreachable column");
        }
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        // Every column from BROWSE_COLUMN onward is a button, so for example column 6 is editable
        // and column 3 is not.
        if (column >= BROWSE_COLUMN) {
            return true;
        }
        return false;
    }

    /**
     * Left empty on purpose, so clicking a button cell never changes the row data.
     */
    @Override
    public void setValueAt(final Object aValue, final int row, final int column) {
    }

}
