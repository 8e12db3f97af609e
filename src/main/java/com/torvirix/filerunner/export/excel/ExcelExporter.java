/*
 * Writes each result table to its own sheet of a streaming .xlsx workbook: first a header row of
 * column names, then one row per data row, with each cell filled by ExcelHelper. A result with
 * more rows than one sheet holds continues on extra sheets. Progress is reported as rows written
 * across all results. The finally block closes the output stream and disposes the workbook whether
 * the export completes, is cancelled or fails.
 */
package com.torvirix.filerunner.export.excel;

import com.torvirix.filerunner.export.IExporter;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.view.ICompletionProgress;

import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelExporter implements IExporter<ExcelSetting> {

    @Override
    public boolean export(List<IResultSetTable> rstds, boolean selectionOnly, OutputStream outStream, ExcelSetting preferences, ICompletionProgress progress) throws Exception {
        progress.status(0, "Creating workbook");
        final SXSSFWorkbook wb = new SXSSFWorkbook(100);  // keep 100 rows in memory, exceeding rows will be flushed to disk
        progress.status(0, "Created");

        // total row count over all results, used for progress reporting
        int totalCount = rstds.stream()
                .map(e-> selectionOnly ? e.getSelectedSnapshot() : e)
                .mapToInt(e-> e.getRowCount())
                .sum();

        // Holds the row count of results already written; adding the current rowIndex gives the
        // overall progress.
        AtomicInteger ai = new AtomicInteger(0);

        try {

            // sheetNr indexes both the results and the preference sheet names, so the sheet names
            // line up with the results.
            for(int sheetNr = 0; sheetNr < rstds.size(); sheetNr++) {
                IResultSetTable rstd = rstds.get(sheetNr);

                // The sheet is created before the column check, so a result with no columns still
                // gets an empty sheet.
                Sheet sh = wb.createSheet();
                int r = 0;

                if(selectionOnly) {
                    rstd = rstd.getSelectedSnapshot();
                }

                if(rstd.getColumnCount() > 0) {
                    // Freezes the top row, keeping the header visible while scrolling.
                    sh.createFreezePane(0, 1);

                    String sheetName = null;
                    // A name applies only if the list reaches this index; otherwise, or for a null
                    // entry, the default name stays.
                    if(preferences != null && preferences.getSheetNames().size() > sheetNr) {
                        String name = preferences.getSheetNames().get(sheetNr);
                        if (name != null) {
                            // Replaces the characters / \ ? * [ ] : and the apostrophe with
                            // underscores, then cuts the name to 31 characters.
                            name = name.replaceAll("[/\\\\?*\\]\\[:']", "_");
                            if (name.length() > 31) {
                                name = name.substring(0, 31);
                            }
                            // An empty name, or one already used by an earlier sheet, keeps the
                            // default, and sheetName stays null so any extra sheets for this
                            // result are unnamed too.
                            if (!name.isEmpty() && wb.getSheetIndex(name) < 0) {
                                wb.setSheetName(wb.getSheetIndex(sh), name);
                                sheetName = name;
                            }
                        }
                    }

                    r = createHeader(rstd, sh, r);

                    int extraSheets = 0;

                    for (int rowIndex = 0; rowIndex < rstd.getRowCount(); rowIndex++) {
                        // Checked on every row; returning false still runs the finally block,
                        // which closes the stream.
                        if (progress.isCancelled()) {
                            progress.status(100, "Cancelled");
                            return false;
                        }

                        // a sheet is full, continue on a new one
                        if (rowIndex % 1048575 == 0 && rowIndex > 0) {

                            // 1048575 data rows plus the header fill the sheet's 1048576 rows, so
                            // rowIndex 1048575 starts a second sheet.
                            extraSheets++;
                            sh = wb.createSheet();
                            sh.createFreezePane(0, 1);
                            if(sheetName != null) {
                                // extraSheets + 1 makes the first extra sheet "#2", counting the
                                // original sheet as #1.
                                wb.setSheetName(wb.getSheetIndex(sh), sheetName + " #" + (extraSheets + 1));
                            }
                            r = 0;
                            r = createHeader(rstd, sh, r);
                        }

                        // Updates every 500 rows; for example, 1000 rows done earlier plus
                        // rowIndex 500 out of 3000 rows gives 50%. totalCount is never zero here,
                        // because the loop only runs when rows exist.
                        if (rowIndex % 500 == 0) {
                            int processed = ai.get() + rowIndex;
                            progress.status((int)((processed * 1.0 / (totalCount * 1.0)) * 100), "Processed: " + processed + " / " + totalCount);
                        }


                        Row row = sh.createRow(r++);
                        for (int column = 0; column < rstd.getColumnCount(); column++) {
                            ExcelHelper.setExcelValueFromResultSetColumn(rstd.getFieldType(column), rstd.getValueAt(rowIndex, column), row.createCell(column), wb);
                        }
                    }

                    // Added only after the whole result is written, so the next result's progress
                    // starts from here.
                    ai.addAndGet(rstd.getRowCount());
                }
            }

            progress.status(99, "Writing file");

            wb.write(outStream);

            return true;

        }
        finally {
            outStream.close();
            wb.dispose();

            progress.status(100, "Done");
        }
    }

    /**
     * Writes the column names into row r and returns the next free row index.
     */
    private int createHeader(IResultSetTable rstd, Sheet sh, int r) {
        Row header = sh.createRow(r++);
        for(int i = 0; i < rstd.getColumnCount(); i++) {
            Cell cell = header.createCell(i);
            cell.setCellValue(rstd.getColumnName(i));
        }
        return r;
    }
}
