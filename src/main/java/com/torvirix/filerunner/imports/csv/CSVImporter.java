/*
 * Imports a CSV file into a table in each configured database. importFile obtains the settings,
 * possibly by asking the user, and hands execute to runImport. execute reads the optional header
 * to name the selected columns. Then, for each database, it opens or creates the table and streams
 * rows through an IBulk whose next and getData pull from the CSV reader. The first database reuses
 * the reader already positioned after the header, and each later one opens a fresh reader that
 * skips the same rows. One row counter is shared by the callbacks, reset per database, and used
 * for progress messages and the result.
 */
package com.torvirix.filerunner.imports.csv;

import com.torvirix.dbrunner.IDatabaseOperator;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnMapping;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.IBulk;
import com.torvirix.dbrunner.table.ITable;
import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.imports.core.AFileImporter;
import com.torvirix.filerunner.imports.core.ColumnSelected;
import com.torvirix.filerunner.imports.core.ExecutionContext;
import com.torvirix.filerunner.imports.core.FileImporterModel;
import com.torvirix.filerunner.imports.core.IImporter;
import com.torvirix.filerunner.imports.core.ImportResult;
import com.torvirix.filerunner.imports.core.MainFrame;
import com.torvirix.filerunner.imports.core.TableUtils;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.fileutils.EncodingDetector;
import com.torvirix.fileutils.SkipBOMReader;
import com.siggemannen.view.IStatusProgress;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Reader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.supercsv.io.CsvListReader;
import org.supercsv.prefs.CsvPreference;

public class CSVImporter extends AFileImporter implements IImporter {

    private final FileImporterModel model;
    private final MainFrame view;
    private final EncodingDetector encodingDetector;
    private final List<ServerDatabase> databases;

    public CSVImporter(FileImporterModel model, MainFrame view, ServerDatabase dataSupplier) {
        // Wraps the single database in a one-element list.
        this(model, view, Arrays.asList(dataSupplier));
    }

    public CSVImporter(FileImporterModel model, MainFrame view, List<ServerDatabase> dataSupplier) {
        this.model = model;
        this.view = view;
        this.databases = dataSupplier;
        this.encodingDetector = new EncodingDetector();
    }

    @Override
    public boolean canImport(File files) {
        return CSVUtils.isCSV(files);
    }

    @Override
    public void importFile(File file, ExecutionContext<ImportResult> context) {
        CSVImportSettings csv = getSettings();

        if (csv == null) {
            // A null from getSettings means preferences were not obtained, so the import ends as
            // cancelled without reading the file.
            context.getResultCallback().accept(ImportResult.CANCELLED);
            return;
        }
        runImport(context, (status) -> {
            return execute(status, csv, file);
        });
    }

    @SneakyThrows
    ImportResult execute(IStatusProgress status, CSVImportSettings csv, File file) {
        CsvPreference prefs = getPrefs(csv);

        LocalDateTime start = DateUtils.getTimeAtUTC();
        String tableName = model.getTableName();

        ColumnSelected selectedColumns = csv.getColumnSelected();
        List<Integer> ordinals
                = selectedColumns.getSelectedColumns().stream().sorted().collect(Collectors.toList());//Ordinal values,column number(1..) starting from 1

        // One null placeholder per selected column, later filled from the header or given default
        // names.
        List<String> columns = new ArrayList<>(ordinals.size());
        ordinals.forEach(unused -> columns.add(null));

        if (csv.isIncludeRowNumberColumn()) {
            // The row-number column takes slot 0 and shifts every CSV column one place right.
            columns.add(0, "row_id");

        }
        status.status("Reading file");

        String encodingReal = encodingDetector.detectFileEncodingFast(file);

        // Shared by the bulk callbacks and the error message; AtomicInteger lets the anonymous
        // classes update it.
        AtomicInteger rowCounter = new AtomicInteger(0);
        try (
                Reader fileReader = new SkipBOMReader(new FileInputStream(file), encodingReal);
                CsvListReader reader = new CsvListReader(fileReader, prefs) {
                    // Returns the reader's current column list as is, or null at end of file.
                    public List<String> read() throws IOException {
                        if (readRow()) {
                            return getColumns();
                        } else {
                            return null;
                        }
                    }
                }
        ) {
            for (int i = 0; i < csv.getSkipRowsBeforeHeader(); i++) {
                reader.read();//Skip n rows
            }
            if (csv.isFirstRowHeaders()) {
                // Reads the next row, after any skipped rows, as the header.
                String[] headers = reader.getHeader(false);

                // Starts one below the first slot to fill (-1 without a row-number column, 0 with
                // one), because counter is incremented before use.
                int counter = csv.isIncludeRowNumberColumn() ? 0 : -1;
                for (int i = 0; i < headers.length; i++) {
                    String h = headers[i];
                    if (h != null) {
                        h = h.trim();
                    }
                    // Ordinals are sorted and headers are walked in order, so headers land in slot
                    // order; e.g. ordinals [2,5] with row numbers give row_id, header 2, header 5.
                    // An ordinal beyond the header length leaves its slot null.
                    if (ordinals.contains(i + 1)) {
                        counter++;
                        columns.set(counter, h);
                    }
                }
            }

            for (int i = 0; i < csv.getSkipRowsAfterHeader(); i++) {
                reader.read();//Skip n rows
            }

            //Set names
            for (int i = columns.size() - 1; i >= 0; i--) {
                // Walking backwards renames later duplicates against the still-raw earlier names:
                // with a, a the second becomes _a_ and the first stays a. Null slots become data
                // plus their 1-based list position.
                TableUtils.generateUniqueNames(columns, i);
            }

            boolean firstDatabase = true;
            for (ServerDatabase database : databases) {
                // Each database counts from zero, so the final result reports only the last
                // database's rows.
                rowCounter.set(0);
                // The first database continues from the reader already past the header and skipped
                // rows; later ones need a new reader positioned the same way.
                CsvListReader rowReader = firstDatabase ? reader : openReader(file, encodingReal, prefs, csv);
                firstDatabase = false;
                IDatabaseOperator operator = database.getDb().getDatabaseOperator();

                ITableOperator tableOperator = operator.getTableOperator();

                List<Column> tableColumns = new ArrayList<>();
                List<ColumnMapping> cm = new ArrayList<>();

                // index tracks the row-array position each mapping reads from.
                int index = 0;
                if (csv.isIncludeRowNumberColumn()) {
                    //Row number column
                    Column row_id = new Column(columns.get(0), new ColumnType(DataType.INT));
                    tableColumns.add(row_id);
                    cm.add(new ColumnMapping(row_id, index++));
                }

                for (int i = 0; i < ordinals.size(); i++) {
                    // Columns default to TEXT; a type from getDbColumns replaces it when that list
                    // reaches the 1-based ordinal, read at ordinal minus 1.
                    Column c = new Column(columns.get(index), new ColumnType(DataType.TEXT));
                    if ((csv.getDbColumns() != null) && csv.getDbColumns().size() >= ordinals.get(i)) {
                        c = new Column(c.getName(), csv.getDbColumns().get(ordinals.get(i) - 1));
                    }
                    tableColumns.add(c);
                    cm.add(new ColumnMapping(c, index++));
                }

                ITable t = tableOperator.openOrCreate(database.getDatabase(), tableName, "", tableColumns);
                status.status("Ready for import of data");

                try {
                tableOperator.insert(t, cm, new IBulk() {
                    List<String> read;

                    @Override
                    public boolean next() {
                        // Cancellation stops the stream before the next row is read.
                        if (status.isCancelled()) {
                            return false;
                        }
                        // A maxRows of 0 means no limit; otherwise streaming stops once that many
                        // rows have been handed out.
                        if (csv.getMaxRows() > 0 && rowCounter.get() == csv.getMaxRows()) {
                            return false;
                        }

                        try {
                            read = rowReader.read();
                        } catch (IOException e) {
                            // A read failure cancels the status, so the final result is CANCELLED
                            // rather than a partial success.
                            status.cancel();
                            status.status("Error while reading", Optional.of(e));
                            return false;
                        }
                        return read != null;
                    }

                    @Override
                    public Object[] getData() {
                        // The counter gives the 1-based row number; rows 1000, 2000 and so on post
                        // a progress message.
                        int counter = rowCounter.incrementAndGet();
                        if (counter % 1000 == 0) {
                            status.status("Imported " + rowCounter.get() + " rows");
                        }
                        // Sized to columns, which includes the row_id slot when that column is
                        // enabled.
                        Object[] row = new Object[columns.size()];

                        if (csv.isIncludeRowNumberColumn()) {
                            row[0] = counter;
                        }

                        for (int ord = 0; ord < ordinals.size(); ord++) {
                            int position = ordinals.get(ord);
                            // Rows shorter than a selected ordinal leave that cell null, and
                            // fields that are not selected are dropped.
                            if (position <= read.size()) {
                                row[ord + (csv.isIncludeRowNumberColumn() ? 1 : 0)] = read.get(position - 1);
                            }
                        }
                        return row;
                    }
                });
                } finally {
                    // Only readers from openReader are closed here; the first reader is closed by
                    // the try-with-resources block.
                    if (rowReader != reader) {
                        rowReader.close();
                    }
                }
                if (status.isCancelled()) {
                    status.status("Import cancelled, rows read: " + rowCounter.get());
                } else {
                    status.status("Finished, row inserted:" + rowCounter.get());
                }
            }
        } catch (Exception ex) {
            // Any failure, including one from table creation or insert, ends the import with a
            // message carrying the row count reached.
            status.status("Error after reading: " + rowCounter.get() + " rows: " + ex.getMessage(), Optional.of(ex));
            return new ImportResult("Error after reading: " + rowCounter.get() + " rows: " + ex.getMessage());
        }
        LocalDateTime finish = DateUtils.getTimeAtUTC();

        ImportResult ir;
        // A cancelled status yields CANCELLED even if rows were already inserted.
        if (status.isCancelled()) {
            ir = ImportResult.CANCELLED;
        } else {
            ir = new ImportResult(Arrays.asList(file), rowCounter.get());
            ir.setDurationMs(DateUtils.getDuration(start, finish));
        }
        return ir;
    }

    @SneakyThrows
    private CsvListReader openReader(File file, String encoding, CsvPreference prefs, CSVImportSettings csv) {
        CsvListReader reader = new CsvListReader(new SkipBOMReader(new FileInputStream(file), encoding), prefs);
        // Example: 2 rows before a header, the header itself and 1 row after give 4 skipped rows,
        // so data starts at the same row as in the first reader.
        int skip = csv.getSkipRowsBeforeHeader() + (csv.isFirstRowHeaders() ? 1 : 0) + csv.getSkipRowsAfterHeader();
        for (int i = 0; i < skip; i++) {
            reader.read();
        }
        return reader;
    }

    private CSVImportSettings getSettings() {
        CSVImportSettings csv = null;

        // Settings of another type are replaced by defaults, whose empty separator then forces the
        // preference handler.
        if (!(model.getSettings() instanceof CSVImportSettings)) {
            csv = new CSVImportSettings();
        } else {
            csv = (CSVImportSettings) model.getSettings();
        }

        if (csv.getCharSeparator().length() == 0) {
            CSVPreferenceHandler cv = new CSVPreferenceHandler(model, view);
            // If this yields null, saving is skipped and importFile cancels.
            csv = cv.getPreferences();
        }

        if (csv != null) {
            CSVPreferenceHandler.saveSettingsToConfig(csv);
        }
        return csv;

    }

    private CsvPreference getPrefs(CSVImportSettings settings) {
        // The separator's first code point becomes the delimiter, and the end-of-line symbols are
        // left empty.
        CsvPreference prefs = new CsvPreference.Builder(getQuoteChar(settings), settings.getCharSeparator().codePointAt(0), "").build();
        return prefs;
    }

    private char getQuoteChar(CSVImportSettings settings) {
        if (settings.getQuotedChar().length() == 0) {
            // An empty quote setting is passed as char 0.
            return (char) 0;
        } else {
            return settings.getQuotedChar().charAt(0);
        }
    }

}
