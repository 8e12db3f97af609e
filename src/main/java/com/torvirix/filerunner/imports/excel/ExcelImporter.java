/*
 * Imports one sheet of an Excel workbook into a table, once for each database in the list.
 * importFile picks the settings and hands execute to runImport. For each database, execute reopens
 * the workbook and finds the sheet. It reads up to the first data row, taking the header on the
 * way, then works out the column numbers, names and types and opens or creates the table. The rest
 * of the rows are then streamed through an IBulk. One shared counter holds the row count across
 * all databases, and it feeds the progress messages, the row_id values and the result.
 */
package com.torvirix.filerunner.imports.excel;

import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnMapping;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.dbrunner.table.DataType;
import com.torvirix.dbrunner.table.IBulk;
import com.torvirix.dbrunner.table.ITable;
import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.imports.core.AFileImporter;
import com.torvirix.filerunner.imports.core.ExecutionContext;
import com.torvirix.filerunner.imports.core.FileImporterModel;
import com.torvirix.filerunner.imports.core.IImporter;
import com.torvirix.filerunner.imports.core.ImportResult;
import com.torvirix.filerunner.imports.core.TableUtils;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.siggemannen.view.IStatusProgress;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Copies one sheet of an .xls or .xlsx file into a table in each given database. The rows are
 * counted the way ExcelPreviewer counts them, so the header and the first data row are the ones
 * the preview showed. Columns, names and types come from the preview when there was one;
 * otherwise every header column is imported as TEXT.
 */
public class ExcelImporter extends AFileImporter implements IImporter {

    private final FileImporterModel model;
    /**
     * The databases that receive the sheet, in list order.
     */
    private final List<ServerDatabase> databases;

    public ExcelImporter(FileImporterModel model, List<ServerDatabase> dataSupplier) {
        this.model = model;
        this.databases = dataSupplier;
    }

    @Override
    public boolean canImport(File file) {
        return ExcelHelper.isExcelFile(file);
    }

    @Override
    public void importFile(File file, ExecutionContext<ImportResult> context) {
        // Settings left by the Excel preview are used; without a preview the defaults apply.
        ExcelImportSettings settings = model.getSettings() instanceof ExcelImportSettings ? (ExcelImportSettings) model.getSettings()
                : new ExcelImportSettings();
        runImport(context, status -> execute(status, settings, file));
    }

    ImportResult execute(IStatusProgress status, ExcelImportSettings settings, File file) {
        // The UTC start time only feeds the duration stored on a successful result.
        LocalDateTime start = DateUtils.getTimeAtUTC();
        String tableName = model.getTableName();
        // Mutable yet effectively final, so the anonymous IBulk can update it. It is never reset
        // between databases, so it counts the rows read for every database together.
        AtomicInteger rowCounter = new AtomicInteger(0);
        status.status("Reading file");
        try {
            for (ServerDatabase database : databases) {
                // A streamed workbook can be read only once, so each database reads the file again.
                try (Workbook wb = ExcelHelper.readWorkbook(file)) {
                    // Sheets are numbered from 1, so a value equal to the sheet count is still
                    // accepted. Example: with 3 sheets, 3 selects the last one and 4 returns this
                    // error.
                    if (settings.getSheet() > wb.getNumberOfSheets()) {
                        return new ImportResult(String.format("Document only contains %d sheets but you specified %d", wb.getNumberOfSheets(),
                                settings.getSheet()));
                    }
                    Sheet sheet = null;
                    int sheetNr = 0;
                    // Walks the sheets counting from 1 and keeps the one whose number matches the
                    // setting.
                    for (Sheet s : wb) {
                        if (++sheetNr == settings.getSheet()) {
                            sheet = s;
                            break;
                        }
                    }
                    Iterator<Row> rows = sheet.iterator();

                    // Rows are counted from 1 in the order the sheet returns them, as in the preview.
                    int headerRow = 1 + settings.getSkipBeforeHeader();
                    // Example: skipBeforeHeader 2 and skipAfterHeader 1 give headerRow 3 and
                    // firstRealRow 5. The loop below reads rows 1 to 4, takes row 3 as the header,
                    // and leaves the iterator at row 5, so the bulk insert starts there.
                    int firstRealRow = headerRow + 1 + settings.getSkipAfterHeader();
                    int currentRow = 0;
                    List<String> header = new ArrayList<>();
                    // The header loop and the insert share the same iterator. A sheet with fewer
                    // rows than this just stops early and leaves the header empty.
                    while (currentRow < firstRealRow - 1 && rows.hasNext()) {
                        Row row = rows.next();
                        currentRow++;
                        if (currentRow == headerRow) {
                            // POI's getLastCellNum is one past the last cell index and is -1 for a
                            // row without cells, so Math.max keeps the width at 0 or more. The
                            // width is also capped at getMaxColumns.
                            header = readRow(row, Math.min(settings.getMaxColumns(), Math.max(0, row.getLastCellNum())));
                        }
                    }

                    // The preview's selection wins; without one every header column is imported.
                    List<Integer> ordinals = settings.getColumnSelected() != null
                            ? settings.getColumnSelected().getSelectedColumns().stream().sorted().collect(Collectors.toList())
                            : IntStream.rangeClosed(1, header.size()).boxed().collect(Collectors.toList());
                    List<Column> dbColumns = settings.getDbColumns();

                    List<String> names = new ArrayList<>();
                    if (settings.isIncludeRowNumberColumn()) {
                        names.add("row_id");
                    }
                    for (int ordinal : ordinals) {
                        // A name given in the preview (possibly renamed there) wins over the file's header.
                        String name = dbColumns != null && dbColumns.size() >= ordinal ? dbColumns.get(ordinal - 1).getName()
                                : ordinal <= header.size() ? header.get(ordinal - 1) : null;
                        // A null header cell stays null instead of failing on trim.
                        names.add(name == null ? null : name.trim());
                    }
                    // Every name position, row_id included, goes through
                    // TableUtils.generateUniqueNames, from the last one back to the first.
                    for (int i = names.size() - 1; i >= 0; i--) {
                        TableUtils.generateUniqueNames(names, i);
                    }

                    List<Column> tableColumns = new ArrayList<>();
                    List<ColumnMapping> cm = new ArrayList<>();
                    // index is the position in names, in the mappings and in the data array.
                    // row_id, when present, takes position 0, so all three stay aligned.
                    int index = 0;
                    if (settings.isIncludeRowNumberColumn()) {
                        Column rowId = new Column(names.get(index), new ColumnType(DataType.INT));
                        tableColumns.add(rowId);
                        cm.add(new ColumnMapping(rowId, index++));
                    }
                    for (int ordinal : ordinals) {
                        Column c = new Column(names.get(index), new ColumnType(DataType.TEXT));
                        if (dbColumns != null && dbColumns.size() >= ordinal) {
                            // The column comes from the preview's column for that ordinal but uses
                            // the name worked out above, so renames and uniqueness are kept.
                            c = new Column(c.getName(), dbColumns.get(ordinal - 1));
                        }
                        tableColumns.add(c);
                        cm.add(new ColumnMapping(c, index++));
                    }

                    ITableOperator tableOperator = database.getDb().getDatabaseOperator().getTableOperator();
                    ITable t = tableOperator.openOrCreate(database.getDatabase(), tableName, "", tableColumns);
                    status.status("Ready for import of data");
                    // Makes row_id start again at 1 for every database. Example: if the first
                    // database took 500 rows, rowBase here is 500, and the first row's counter is
                    // 501, so its row_id is 1.
                    int rowBase = rowCounter.get();
                    tableOperator.insert(t, cm, new IBulk() {
                        Row read;

                        @Override
                        public boolean next() {
                            // Returning false ends the insert, so a cancel stops reading after the
                            // current row.
                            if (status.isCancelled() || !rows.hasNext()) {
                                return false;
                            }
                            read = rows.next();
                            return true;
                        }

                        @Override
                        public Object[] getData() {
                            // Incremented once per row handed to the insert, so a status line is
                            // shown every 1000 rows of the running total.
                            int counter = rowCounter.incrementAndGet();
                            if (counter % 1000 == 0) {
                                status.status("Imported " + counter + " rows");
                            }
                            Object[] data = new Object[cm.size()];
                            int offset = 0;
                            if (settings.isIncludeRowNumberColumn()) {
                                // The row number is boxed as an Integer to match the INT column
                                // created for row_id.
                                data[0] = counter - rowBase;
                                offset = 1;
                            }
                            // Ordinals are 1-based while getCell is 0-based, which is why one is
                            // subtracted from each.
                            for (int ord = 0; ord < ordinals.size(); ord++) {
                                // Blank and missing cells become null.
                                data[ord + offset] = ExcelCellUtil.getCellValue(read.getCell(ordinals.get(ord) - 1, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK));
                            }
                            return data;
                        }
                    });
                }
                // A cancel also skips the databases that have not been loaded yet.
                if (status.isCancelled()) {
                    status.status("Import cancelled, rows read: " + rowCounter.get());
                    break;
                }
                status.status("Finished, row inserted:" + rowCounter.get());
            }
        } catch (Exception ex) {
            // Any failure, whether opening the workbook, creating the table or inserting, ends all
            // databases. The count says how many rows had been read before it.
            status.status("Error after reading: " + rowCounter.get() + " rows: " + ex.getMessage(), Optional.of(ex));
            return new ImportResult("Error after reading: " + rowCounter.get() + " rows: " + ex.getMessage(), ex);
        }
        if (status.isCancelled()) {
            // Returned even when some rows or databases were already written before the cancel.
            return ImportResult.CANCELLED;
        }
        // The row count is the total over all databases, not per table.
        ImportResult ir = new ImportResult(Arrays.asList(file), rowCounter.get());
        ir.setDurationMs(DateUtils.getDuration(start, DateUtils.getTimeAtUTC()));
        return ir;
    }

    /**
     * Reads the first columns cells of a row as strings. Blank and missing cells are passed to
     * ExcelCellUtil as null.
     */
    private static List<String> readRow(Row row, int columns) {
        List<String> values = new ArrayList<>(columns);
        for (int i = 0; i < columns; i++) {
            values.add(ExcelCellUtil.getCellValue(row.getCell(i, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK)));
        }
        return values;
    }
}
