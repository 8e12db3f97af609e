/*
 * Describes one exported file: the File, its absolute path taken once when the object is built,
 * display strings for server and database, and either a result set or a free-text label. getLabel
 * gives the label when one is set and otherwise builds a summary of the result set's size and
 * column names.
 */
package com.torvirix.filerunner.view.results.export;

import com.torvirix.filerunner.sql.RunContext;
import com.torvirix.filerunner.sql.Server;
import com.torvirix.filerunner.view.core.ILabel;
import com.torvirix.filerunner.view.results.IResultSetTable;

import java.io.File;

public class FileResult implements ILabel {
    private final IResultSetTable rstm;
    private final File file;
    private final String path;
    private final String server;
    private final String database;
    private final String label;

    public FileResult(final IResultSetTable rstm, final File file, final RunContext context) {
        this(rstm, null, file, context.getServer());
    }

    public FileResult(final String label, final File file, final RunContext context) {
        this(null, label, file, context.getServer());
    }

    public FileResult(final IResultSetTable rstm, final String label, final File file, final Server server) {
        this.rstm = rstm;
        this.label = label;
        this.file = file;
        this.path = file.getAbsolutePath();
        // Both strings fall back to "" when the server is null. The server text is the label of
        // the server's current database, and the database text is the first entry of its database
        // list.
        this.server = server != null && server.getDatabase() != null ? server.getDatabase().getLabel() : "";
        this.database = server != null && server.getDatabases().size() > 0 ? server.getDatabases().get(0) : "";
    }

    public IResultSetTable getResultSet() {
        return rstm;
    }

    @Override
    public String getLabel() {
        if (label != null) {
            return label;
        }

        // Used when no label was set: the text is built from the result set's row count and column
        // names.
        return getModelDescription(rstm);
    }

    /**
     * For 3 rows and columns A and B this gives "Rows: 3, Columns: A, B".
     */
    private String getModelDescription(final IResultSetTable model) {
        final StringBuilder sb = new StringBuilder();
        sb.append("Rows: ").append(model.getRowCount());
        sb.append(", Columns: ");

        for (int col = 0; col < model.getColumnCount(); col++) {
            sb.append(model.getColumnName(col));

            // Skips the separator after the last column, so no trailing comma remains.
            if (col < model.getColumnCount() - 1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return path;
    }

    public String getServer() {
        return server;
    }

    public String getDatabase() {
        return database;
    }

}
