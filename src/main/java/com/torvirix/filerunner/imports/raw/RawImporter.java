/*
 * Imports whole files, or each entry of unpacked archives, into a single database table, either as
 * one row per file or as one row per text line. getSettings shows a modal dialog whose widgets are
 * bound to a RawSettingsModel and returns the filled RawImportSettings, or null on cancel.
 * doImport then builds the column list from those settings, opens or creates the table, and sends
 * every file or entry to one of three insert helpers. The helpers share the caller's AtomicInteger
 * row counter, and the optional second column always receives the file or entry path.
 */
package com.torvirix.filerunner.imports.raw;

import com.torvirix.dbrunner.IDatabaseOperator;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnMapping;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.IBinder;
import com.torvirix.dbrunner.table.IBulk;
import com.torvirix.dbrunner.table.ITable;
import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.filerunner.core.Encoding;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.imports.core.AImporter;
import com.torvirix.filerunner.imports.core.ImportResult;
import com.torvirix.filerunner.imports.core.SimpleProgressStatus;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.DialogView;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.siggemannen.binding.APresenter;
import com.siggemannen.core.Tuple;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.RootPaneContainer;

public class RawImporter extends AImporter<RawImportSettings> {

    public RawImporter(RootPaneContainer container) {
        super(container);
    }

    @Override
    public boolean isSupportsMultipleFiles() {
        return true;
    }

    @Override
    protected ImportResult doImport(ServerDatabase currentDatabase, List<File> files, RawImportSettings settings, SimpleProgressStatus status) {
        // The operator gives the table operator used for both opening the table and every insert.
        IDatabaseOperator op = currentDatabase.getDb().getDatabaseOperator();

        // The first column always holds the content; an explicit data type string wins, otherwise
        // binary style gets VARBINARY and text style gets TEXT.
        List<Column> col = new ArrayList<>();
        RawStyle exportStyle = settings.getStyle();
        if (StringUtils.isNotEmpty(settings.getDataType())) {
            col.add(new Column(settings.getColumnName(), settings.getDataType()));
        } else if (exportStyle == RawStyle.BINARY_FILE) {
            col.add(new Column(settings.getColumnName(), ColumnType.VARBINARY));
        } else {
            col.add(new Column(settings.getColumnName(), new ColumnType(DataType.TEXT)));
        }

        if (settings.isAddFileNameField()) {
            // The optional second column takes the user's name, with "filename" passed as the
            // fallback argument; all helpers bind the path to it.
            col.add(new Column(StringUtils.isBlank(settings.getFileNameField(), "filename"), new ColumnType(DataType.TEXT)));
        }

        // AtomicInteger lets the anonymous binders and the archive lambda increment one counter
        // that is shared across all files.
        AtomicInteger rows = new AtomicInteger(0);

        if (status.isCancelled()) {
            return ImportResult.CANCELLED;
        }

        try {
            ITableOperator tableOperator = op.getTableOperator();
            ITable table = tableOperator.openOrCreate(currentDatabase.getDatabase(), settings.getTableName(), "", col);

            List<ColumnMapping> mapping = new ArrayList<>();
            mapping.add(new ColumnMapping(col.get(0), 0));

            for (File f : files) {
                if (status.isCancelled()) {
                    return ImportResult.CANCELLED;
                }

                status.status("Importing: " + f.getName());
                // The branch is chosen by unpackFile, then style, then splitOnNewLines; binary
                // style ignores encoding and line splitting.
                if (!settings.isUnpackFile()) {
                    if (exportStyle == RawStyle.BINARY_FILE) {
                        try (FileInputStream fis = new FileInputStream(f)) {
                            importBinaryDataFromSomething(fis, f.getAbsolutePath(), tableOperator, table, col, rows);
                        }
                    } else {
                        if (settings.isSplitOnNewLines()) {
                            try (FileInputStream fis = new FileInputStream(f)) {
                                // The encoding is passed without an AUTO_DETECT check because the
                                // dialog keeps Import disabled for text plus line splitting plus
                                // auto-detect.
                                importSplitStringFromSomething(fis, settings.getEncoding().getEncoding(), status, f.getAbsolutePath(), tableOperator, table, col, rows);
                            }
                        } else {
                            // AUTO_DETECT is turned into a null charset for FileUtils.fileContent.
                            String content = FileUtils.fileContent(f, settings.getEncoding() != Encoding.AUTO_DETECT ? settings.getEncoding().getEncoding() : null);
                            importStringFromSomething(content, f.getAbsolutePath(), tableOperator, table, col, rows);
                        }
                    }
                } else {
                    importArchive(f, status, ze -> {
                        status.status("Importing: " + StringUtils.isBlank(ze.getName(), f.getAbsolutePath()));
                        // The entry path is the archive's absolute path plus the separator plus
                        // the entry name, or plus nothing when the name is blank.
                        String filePath = f.getAbsolutePath() + File.separator + StringUtils.isBlank(ze.getName(), "");

                        try {
                            if (exportStyle == RawStyle.BINARY_FILE) {
                                importBinaryDataFromSomething(ze.getData(), filePath, tableOperator, table, col, rows);
                            } else {
                                // Closing the BufferedReader in importSplitStringFromSomething
                                // would cascade to this stream, so the wrapper's close is a no-op
                                // and the entry stream stays open for the archive.
                                InputStream is = new FilterInputStream(ze.getData()) { //NOSONAR
                                    @Override
                                    public void close() throws IOException {
                                        //Don't close inner archive
                                    }
                                };

                                if (settings.isSplitOnNewLines()) {
                                    importSplitStringFromSomething(is, settings.getEncoding().getEncoding(), status, filePath, tableOperator, table, col, rows);
                                } else {
                                    Tuple<Integer, Tuple<char[], String>> res = FileUtils.fileContents(is, settings.getEncoding() != Encoding.AUTO_DETECT ? settings.getEncoding().getEncoding() : null);
                                    // The Integer in the result is used as the count of valid
                                    // chars, so only that prefix of the char buffer becomes the
                                    // string.
                                    importStringFromSomething(new String(res.second().first(), 0, res.first()), filePath, tableOperator, table, col, rows);
                                }
                            }
                        } catch (Exception e) {
                            // The lambda cannot throw checked exceptions, so failures are wrapped
                            // with the entry name and reach the outer catch, which turns them into
                            // a failed ImportResult.
                            throw new RuntimeException("Error while importing ze entry: " + ze.getName(), e);
                        }
                    });

                }
            }

        } catch (Exception ex) {
            return new ImportResult(ex.getMessage(), ex);
        }

        // A cancel during line splitting makes next() return false, so the insert ends normally
        // and is reported here as cancelled instead of as a row count.
        if (status.isCancelled()) {
            return ImportResult.CANCELLED;
        }

        return new ImportResult(files, rows.get());
    }

    private void importBinaryDataFromSomething(final InputStream fis, String filePath, ITableOperator tableOperator, ITable table, List<Column> col, AtomicInteger rows) throws Exception {
        // Inserts exactly one row: next() returns true once and adds 1 to rows, then false.
        tableOperator.insert(table, col, new IBinder() {
            private int cnt = 0;

            @Override
            public boolean next() {
                if (cnt < 1) {
                    cnt++;
                    rows.incrementAndGet();
                    return true;
                }

                return false;
            }

            @Override
            public void bind(PreparedStatement ps, int row, int column, int parameterIndex) throws SQLException {
                switch (parameterIndex) {
                    case 1: {
                        // JDBC parameter indices are 1-based and follow the col order, so 1 is the
                        // content column and 2 is the file name column.
                        ps.setBinaryStream(parameterIndex, fis);
                        break;
                    }
                    case 2: {
                        ps.setString(parameterIndex, filePath);
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Streams lines from the input as one row each, with the line in column 0 and the path in
     * column 1 when that column exists.
     */
    private void importSplitStringFromSomething(final InputStream content, String charset, SimpleProgressStatus status, String filePath, final ITableOperator tableOperator, ITable table, List<Column> col, AtomicInteger rows)
            throws Exception {
        AtomicInteger aix = new AtomicInteger(0);

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(content, charset))) {
            // Each column is mapped to its position in the getData array: the first gets 0, the
            // second gets 1.
            tableOperator.insert(table, col.stream().map(c -> new ColumnMapping(c, aix.getAndIncrement())).collect(Collectors.toList()), new IBulk() {
                private String line;

                @Override
                public boolean next() {
                    try {
                        // Cancellation is checked before each read, so an import can stop in the
                        // middle of a file.
                        boolean b = !status.isCancelled() && ((line = reader.readLine()) != null);
                        if (b) {
                            // Progress is shown every 100000 rows of the shared counter, counted
                            // across all files, so the 200000th line overall also triggers a
                            // message.
                            if (rows.incrementAndGet() % 100000 == 0) {
                                status.status("Importing: " + filePath + ", lines: " + rows.get());
                            }
                        }
                        return b;
                    } catch (IOException e) {
                        throw new RuntimeException("Error while splitting lines", e);
                    }
                }

                @Override
                public Object[] getData() {
                    Object[] data = new Object[col.size()];
                    data[0] = line;
                    if (col.size() > 1) {
                        data[1] = filePath;
                    }

                    return data;
                }
            });
        }
    }

    /**
     * Works like the binary helper but binds the whole decoded text as one string parameter for a
     * single row.
     */
    private void importStringFromSomething(final String content, String filePath, final ITableOperator tableOperator, ITable table, List<Column> col, AtomicInteger rows) throws Exception {
        tableOperator.insert(table, col, new IBinder() {
            private int cnt = 0;

            @Override
            public boolean next() {
                if (cnt < 1) {
                    cnt++;
                    rows.incrementAndGet();
                    return true;
                }

                return false;
            }

            @Override
            public void bind(PreparedStatement ps, int row, int column, int parameterIndex) throws SQLException {
                switch (parameterIndex) {
                    case 1:
                        ps.setString(parameterIndex, content);
                        break;
                    case 2:
                        ps.setString(parameterIndex, filePath);
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Builds the panel, binds it to a fresh settings object, shows a modal dialog, and returns the
     * settings only when the dialog ends with status 1.
     */
    @Override
    protected RawImportSettings getSettings(ServerDatabase currentDatabase, List<File> files) {
        RawPanel rp = new RawPanel();
        RawImportSettings ris = new RawImportSettings();
        RawSettingsModel model = new RawSettingsModel();
        APresenter<RawImportSettings, RawSettingsModel, RawPanel> presenter = new APresenter<RawImportSettings, RawSettingsModel, RawPanel>(model, rp) {
            @Override
            protected void initBindings() {
                bind(rp.tableName).to(model.tableName);
                bind(rp.columnName).to(model.columnName);
                bind(rp.binaryRadio, rp.textRadio).to(model.style, RawStyle.BINARY_FILE, RawStyle.STRING_FILE);
                bind(rp.encodingCombo).to(Arrays.asList(Encoding.values()), model.encoding);
                rp.encodingCombo.setRenderer(new LabelledCellRenderer(true));
                bind(rp.fieldType).to(model.dataType);
                bind(rp.fileNameFieldCheck).to(model.addFileNameField);
                bind(rp.fileNameFieldText).to(model.fileNameField);
                bind(rp.unpackFileCheckbox).to(model.unpackFile);
                bind(rp.splitOnNewLinesCheckbox).to(model.splitOnNewLines);

                rp.infoLabel.setVisible(false);

                // Encoding and line splitting only apply to text style, so they are disabled for
                // binary.
                model.style.addListener(() -> {
                    boolean isText = model.style.getValue() == RawStyle.STRING_FILE;
                    rp.encodingCombo.setEnabled(isText);
                    rp.splitOnNewLinesCheckbox.setEnabled(isText);
                });

                model.addFileNameField.addListener(() -> {
                    rp.fileNameFieldText.setEnabled(model.addFileNameField.getValue());
                });

                // Re-evaluated on any model change: Import is enabled only with a table and column
                // name, and not for text style with line splitting and AUTO_DETECT, because the
                // line reader needs a concrete charset.
                model.addModelChangeListener(() -> {
                    boolean hasTableAndColumn = StringUtils.isNoneEmpty(model.tableName.getValue(), model.columnName.getValue());
                    boolean encodingSplitLine = model.style.getValue() == RawStyle.STRING_FILE && model.splitOnNewLines.getValue() && model.encoding.getValue() == Encoding.AUTO_DETECT;

                    rp.importButton.setEnabled(hasTableAndColumn && !encodingSplitLine);

                    if (!hasTableAndColumn) {
                        view.infoLabel.setText("Provide table and column name");
                        view.infoLabel.setVisible(true);
                    } else if (encodingSplitLine) {
                        view.infoLabel.setText("Specify encoding to use split by lines");
                        view.infoLabel.setVisible(true);
                    } else {
                        view.infoLabel.setText("");
                        view.infoLabel.setVisible(false);
                    }
                });
            }
        };
        // These defaults are set before the presenter receives the object.
        ris.setEncoding(Encoding.AUTO_DETECT);
        ris.setStyle(RawStyle.STRING_FILE);
        // Unchecking saves the typed type and clears it, so doImport's isNotEmpty test fails and
        // it falls back to the style's default column type; checking restores the saved text.
        rp.dataTypeChk.addActionListener(new ActionListener() {
            String prev = null;

            @Override
            public void actionPerformed(ActionEvent e) {
                if (rp.dataTypeChk.isSelected()) {
                    rp.fieldType.setText(prev);
                    rp.fieldType.setEnabled(true);
                } else {
                    prev = rp.fieldType.getText();
                    rp.fieldType.setText("");
                    rp.fieldType.setEnabled(false);
                }
            }
        });
        rp.browseButton.addActionListener(e -> {
            List<File> selected = getFilesImport(isSupportsMultipleFiles(), getFilters());
            if (selected != null && selected.size() > 0) {
                // The passed list is changed in place rather than replaced, and an empty or null
                // selection leaves it unchanged.
                files.clear();
                files.addAll(selected);

                setFileInformation(files, rp);
            }
        });
        rp.fieldType.setEnabled(false);
        setFileInformation(files, rp);

        presenter.setObject(ris);

        DialogView dv = new DialogView(container instanceof JFrame ? (JFrame) container : null, "Import settings", true);
        dv.setContent(rp, false);
        dv.addCancelAction(rp.cancelButton);
        dv.addOKAction(rp.importButton);
        // Import starts disabled until a model change runs the listener that can enable it.
        rp.importButton.setEnabled(false);
        dv.centerOnCorrectScreen(container instanceof JFrame ? (JFrame) container : null);
        dv.setIconImage(IconUtils.getSmallIcon("file.png").getImage());
        dv.setVisible(true);

        if (dv.getReturnStatus() == 1) {
            return ris;
        } else {
            return null;
        }
    }

    private void setFileInformation(List<File> files, RawPanel rp) {
        // The paths are joined with ";" and the separator is skipped while the accumulator is
        // empty; for example "/a" and "/b" give "/a;/b".
        String fileString = files.stream().map(File::getAbsolutePath).reduce("", (a,b) -> a + (a.length() > 0 ? ";" : "") + b);

        rp.fileLabel.setText(files.size() == 1 ? "Import file as:" : "Import " + files.size() + " files as:");
        rp.filesPreview.setText(fileString);
        rp.filesPreview.setToolTipText(fileString);
    }

    @Override
    public String getIcon() {
        return "file.png";
    }

    @Override
    public String getLabel() {
        return "Raw files";
    }
}
