/*
 * Lists exported files in a table and gives each row four buttons: show the file in the system
 * file browser, open it with its default application, copy its absolute path as text, or put the
 * file itself on the system clipboard. Each button action parses the event's action command as a
 * model row index, fetches that row's FileResult from the table model and acts on its File. New
 * rows arrive through addResult, which hands them to the table model. The view is built once per
 * handler and exposed through getView, and close does nothing.
 */
package com.torvirix.filerunner.view.results.export;

import com.torvirix.filerunner.core.ClipboardUtils;
import com.torvirix.filerunner.core.FileTransferable;
import com.torvirix.filerunner.core.ProcessUtils;
import com.torvirix.filerunner.view.core.ButtonColumn;
import com.torvirix.filerunner.view.core.VTable;
import com.torvirix.filerunner.view.results.ResultSetTableModelRenderer;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

public class FileExportHandler implements Closeable {
    private final FileExportView view = new FileExportView();
    private final List<FileResult> results = new ArrayList<>();
    private final FileExportTableModel dataModel = new FileExportTableModel(results);

    public FileExportHandler() {
        final VTable fileTable = view.getFileTable();

        // With this mode Swing scales the column widths set below whenever the table width
        // changes, so they act as relative starting sizes; together they sum to 1400.
        fileTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        // The model is set before the column model is read, because JTable builds its columns from
        // the model by default and the column lookups below need all eight to exist.
        fileTable.setModel(dataModel);

        final TableColumnModel model = fileTable.getColumnModel();

        model.getColumn(FileExportTableModel.SERVER_COLUMN).setPreferredWidth(100);
        model.getColumn(FileExportTableModel.DATABASE_COLUMN).setPreferredWidth(100);
        // This column holds either an IResultSetTable or a plain label string, so it gets a
        // dedicated renderer.
        model.getColumn(FileExportTableModel.RESULTSET_COLUMN).setCellRenderer(new ResultSetTableModelRenderer());
        model.getColumn(FileExportTableModel.RESULTSET_COLUMN).setPreferredWidth(400);
        model.getColumn(FileExportTableModel.FILE_COLUMN).setPreferredWidth(400);
        model.getColumn(FileExportTableModel.BROWSE_COLUMN).setPreferredWidth(100);
        model.getColumn(FileExportTableModel.OPEN_COLUMN).setPreferredWidth(100);
        model.getColumn(FileExportTableModel.COPY_PATH_COLUMN).setPreferredWidth(100);
        model.getColumn(FileExportTableModel.COPY_COLUMN).setPreferredWidth(100);

        final AbstractAction browseToAction = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // A non-numeric action command throws NumberFormatException here; the same parsing
                // is repeated in each action below.
                final int modelRow = Integer.valueOf(e.getActionCommand());

                ProcessUtils.browseToFile(((FileResult) dataModel.getValueAt(modelRow)).getFile());
            }
        };

        final AbstractAction openAction = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final int modelRow = Integer.valueOf(e.getActionCommand());

                try {
                    // Desktop.open throws IOException when no application is associated or
                    // launching fails, and IllegalArgumentException when the file does not exist;
                    // both are shown as an error dialog over the table.
                    Desktop.getDesktop().open(((FileResult) dataModel.getValueAt(modelRow)).getFile());
                } catch (final IOException | IllegalArgumentException e1) {
                    JOptionPane.showMessageDialog(fileTable, e1.getMessage(), "Open File", JOptionPane.ERROR_MESSAGE);
                }
            }
        };

        final AbstractAction copyFilePathAction = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final int modelRow = Integer.valueOf(e.getActionCommand());
                final String path = ((FileResult) dataModel.getValueAt(modelRow)).getFile().getAbsolutePath();

                ClipboardUtils.setStringDataToClipboard(path);
            }
        };

        final AbstractAction copyFileAction = new AbstractAction() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final int modelRow = Integer.valueOf(e.getActionCommand());
                // The clipboard payload is a one-element file list, so a paste in a file manager
                // receives the file itself rather than its path.
                final FileTransferable ft = new FileTransferable(Arrays.asList(new File[] { ((FileResult) dataModel.getValueAt(modelRow)).getFile() }));

                // The transferable is also passed as the clipboard owner, so it is told when
                // another copy replaces it.
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(ft, ft);
            }
        };

        // These four button columns sit at indexes 4 to 7, which are exactly the columns
        // FileExportTableModel reports as editable.
        new ButtonColumn(fileTable, browseToAction, FileExportTableModel.BROWSE_COLUMN);
        new ButtonColumn(fileTable, openAction, FileExportTableModel.OPEN_COLUMN);
        new ButtonColumn(fileTable, copyFilePathAction, FileExportTableModel.COPY_PATH_COLUMN);
        new ButtonColumn(fileTable, copyFileAction, FileExportTableModel.COPY_COLUMN);
    }

    /**
     * Delegates to the table model so that the table is updated through the model.
     */
    public void addResult(final FileResult fr) {
        dataModel.addRow(fr);
    }

    public FileExportView getView() {
        return view;
    }

    @Override
    public void close() throws IOException {
    }
}
