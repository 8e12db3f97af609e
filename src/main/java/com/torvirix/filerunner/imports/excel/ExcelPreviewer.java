/*
 * Builds the on-screen preview of an Excel file for the import dialog. preview reuses or creates
 * Excel settings and attaches one listener per settings object, which reruns the preview when a
 * data-affecting setting changes. It then runs previewInternal in the background behind a wait
 * cursor. previewInternal reads the chosen sheet, takes a header row, collects up to 200 data rows
 * while feeding cell types to an ExcelTypeDetector, and builds a new ExcelPreviewView whose
 * controls write back into the settings. The finished view is added to the frame on the Swing
 * event thread, and the detect-types flag is saved to config.
 */
package com.torvirix.filerunner.imports.excel;

import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.imports.core.FileImporterModel;
import com.torvirix.filerunner.imports.core.IPreviewer;
import com.torvirix.filerunner.imports.core.ImportTablePreview;
import com.torvirix.filerunner.imports.core.InvalidImportFileException;
import com.torvirix.filerunner.imports.core.MainFrame;
import com.torvirix.filerunner.imports.core.PreviewTableModel;
import com.siggemannen.backgroundrunner.BackgroundRunner;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.Tuple;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelPreviewer implements IPreviewer {
    private final FileImporterModel model;
    private final MainFrame view;
    /**
     * Maximum number of data rows shown, counted from the first row after the header and skip
     * rows.
     */
    private final int ROWS_TO_PREVIEW = 200;
    /**
     * The listener reads this field instead of a captured file, so a rerun uses the file from the
     * latest preview call.
     */
    private File previewFile;
    /**
     * Remembers which settings object already has a listener, so repeated previews with the same
     * settings don't stack listeners.
     */
    private ExcelImportSettings listenedSettings;

    private static final Logger LOGGER = LoggerFactory.getLogger(ExcelPreviewer.class);
    private static final String IMPORT_EXCEL_DETECT_DATATYPES = "imports.excel.autodetect";
    public ExcelPreviewer(FileImporterModel model, MainFrame view) {
        this.model = model;
        this.view = view;
    }

    @Override
    public void preview(File f) {
        // Settings of another import type are replaced, and new settings take the detect-types
        // default from config.
        ExcelImportSettings eis = model.getSettings() instanceof ExcelImportSettings ? (ExcelImportSettings) model.getSettings() : createNewSettings();
        model.setSettings(eis);
        // Changes that don't affect the parsed data don't need a new preview
        previewFile = f;
        if (listenedSettings != eis) {
            listenedSettings = eis;
            eis.addListener((name, oldValue, newValue) -> {
                if (ListUtils.in(name, "includeRowNumberColumn","detectDataType")) {
                    return;
                }
                try {
                    // Reruns the whole preview, which builds and adds a fresh view.
                    previewInternal(previewFile, eis);
                } catch (Exception ex) {
                    LOGGER.error("Error while previewing file", ex);
                    JOptionPane.showMessageDialog(view, "Something when wrong when previewing: " + ex.getMessage());
                }
            });
        }

        // The wait cursor is cleared in the finally block below, whether or not the preview fails.
        view.setCursor(new Cursor(Cursor.WAIT_CURSOR));
        BackgroundRunner br = new BackgroundRunner(
                () -> {
                    try {
                        previewInternal(f, eis);
                    } finally {
                        view.setCursor(null);
                    }
                    // Nothing is returned because previewInternal installs the view itself; the
                    // empty success callback relies on this.
                    return null;
                }, resultee -> {
        },
                ex -> {
                    // Exceptions from previewInternal, including InvalidImportFileException, end
                    // up here as a log entry and a dialog.
                    LOGGER.error("Error while previewing", ex);
                    JOptionPane.showMessageDialog(view, "Something when wrong when previewing: " + ex.getMessage());
                });
        br.execute();

    }

    private ExcelImportSettings createNewSettings() {
        ExcelImportSettings settings = new ExcelImportSettings();
        Config config = ConfigHandler.getConfig();
        // Defaults to true when no value has been stored yet.
        settings.setDetectDataType(config.getBooleanConfigValue(IMPORT_EXCEL_DETECT_DATATYPES, true));
        return settings;
    }

    private void previewInternal(File f, ExcelImportSettings eis) throws InvalidImportFileException {
        ImportTablePreview imp = new ImportTablePreview();
        Vector data = imp.getData();
        Vector headers = imp.getHeaders();
        // Width of the widest row scanned, including header and skipped rows. Header names are
        // padded to this width later.
        int maxCols = 0;

        int currentRow = 0;
        int currentCol = 0;
        int sheetNr = 0;
        List<String> columns = new ArrayList<>();
        ExcelTypeDetector detector = new ExcelTypeDetector();
        int totalSheets = 1;
        // Try-with-resources closes the workbook once reading ends, including on the early return
        // for a bad sheet number.
        try (Workbook wb = ExcelHelper.readWorkbook(f)) {

            totalSheets = wb.getNumberOfSheets();
            // Leaving here ends previewInternal before any view is built, so a sheet number past
            // the end shows only the message.
            if (eis.getSheet() > totalSheets) {
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(view, String.format("Document only contains %d sheets but you specified %d", wb.getNumberOfSheets(), eis.getSheet())));
                return;
            }
            // Sheets are counted from 1 while iterating, to match the 1-based setting; only the
            // matching sheet is read.
            for (Sheet sheet : wb) {
                sheetNr++;
                if (sheetNr != eis.getSheet()) {
                    continue;
                }
                // Row numbers here count the rows the iterator yields, which need not match sheet
                // row indexes. For example, skipBeforeHeader 2 and skipAfterHeader 1 give
                // headerRow 3 and firstRealRow 5, so rows 1, 2 and 4 are dropped, row 3 names the
                // columns and data starts at row 5.
                int headerRow = 0 + 1 + eis.getSkipBeforeHeader();
                int firstRealRow = headerRow + 1 + eis.getSkipAfterHeader();
                for (Row row : sheet) {
                    currentCol = 0;
                    currentRow++;
                    Vector d = new Vector();
                    // getLastCellNum is one past the last cell index, or -1 for a row with no
                    // cells, which makes the loop run zero times. With a cap of 250 and
                    // lastCellNum 5, columns 0 to 4 are read.
                    for (int xrow = 0; xrow < Math.min(eis.getMaxColumns(), row.getLastCellNum()); xrow++) {
                        // Missing cells come back as null, so they become null data entries or
                        // empty header names instead of shifting the columns.
                        Cell cell = row.getCell(xrow, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK);

                        currentCol++;
                        try {
                            Tuple<SimpleCellType, String> e = null;
                            if (cell != null) {
                                e = ExcelCellUtil.getCellTypeAndValue(cell);
                            }
                            if (currentRow == headerRow) {
                                columns.add(e == null ? "" : e.second());
                            } else if (currentRow >= firstRealRow) {
                                d.add(e != null ? e.second() : e);
                                if (e != null) {
                                    // Only cells that exist feed the detector, keyed by column
                                    // index. Blank cells arrive as EMPTY, which never changes a
                                    // column's merged type.
                                    detector.addCol(xrow, e.first(), e.second());
                                }
                            }
                        } catch (Exception ex) {
                            // A cell that fails to convert is logged and left out of the row, and
                            // reading continues with the next cell.
                            LOGGER.error("Error while previewing file", ex);
                            System.out.println(String.format("Exception occuring reading value at row %d and column %d", xrow, currentCol));
                        }
                        maxCols = Math.max(maxCols, currentCol);
                    }
                    // Header and skipped rows are not added to the data.
                    if (currentRow >= firstRealRow) {
                        data.add(d);
                    }

                    // Stops once 200 data rows are collected, e.g. with firstRealRow 5 after row
                    // 204.
                    if (currentRow - firstRealRow + 1 >= ROWS_TO_PREVIEW) {
                        break;
                    }
                }
                // Ends the sheet loop after the selected sheet, so later sheets are never read.
                break;

            }

        } catch (IOException e1) {
            // An IOException is logged rather than thrown, and the preview is built from whatever
            // rows were collected.
            LOGGER.error("Error while previewing file", e1);


        }

        // The size is taken before padding because the loop below grows the list. For example, 3
        // header names and a widest row of 5 add two empty names.
        int snapshot = columns.size();
        for (int c = 0; c < maxCols - snapshot; c++) {
            columns.add("");
        }

        headers.clear();
        // Gives exactly maxCols header names, one per preview column.
        for (int i = 0; i < maxCols; i++) {
            headers.add(columns.get(i));
        }

        // A new view is built on every preview, so its control listeners are attached fresh each
        // time.
        ExcelPreviewView epv = new ExcelPreviewView();
        JTable gridTable = epv.getGridTable();

        // The " / N" suffix and the spinner are active only when the workbook has more than one
        // sheet.
        epv.sheetCountLabel.setText(totalSheets > 1 ? " / " + totalSheets : "");
        epv.getSheetSpinner().setEnabled(totalSheets > 1);
        // The controls are filled before their listeners are attached, so setting these values
        // doesn't fire setting changes or reruns.
        epv.getSheetSpinner().setValue(eis.getSheet());
        epv.skipRowsAfterHeader.setValue(eis.getSkipAfterHeader());
        epv.skipRowsBeforeHeader.setValue(eis.getSkipBeforeHeader());
        epv.includeRowNumberColumn.setSelected(eis.isIncludeRowNumberColumn());

        // Each of these setters fires an event that the listener from preview turns into a full
        // new preview.
        epv.getSheetSpinner().addChangeListener(l -> eis.setSheet((int) epv.getSheetSpinner().getValue()));
        epv.skipRowsBeforeHeader.addChangeListener(l -> eis.setSkipBeforeHeader((int) epv.skipRowsBeforeHeader.getValue()));
        epv.skipRowsAfterHeader.addChangeListener(l -> eis.setSkipAfterHeader((int) epv.skipRowsAfterHeader.getValue()));


        // includeRowNumberColumn is ignored by the rerun listener, so toggling it only updates the
        // settings.
        epv.includeRowNumberColumn.addActionListener(l -> eis.setIncludeRowNumberColumn(epv.includeRowNumberColumn.isSelected()));


        epv.autoDetectTypesCheckBox.setSelected(eis.isDetectDataType());
        // Unchecking does nothing here. Checking reapplies the detected types and overwrites any
        // column types edited since.
        epv.autoDetectTypesCheckBox.addActionListener(al -> {
            if (!epv.autoDetectTypesCheckBox.isSelected()) {
                return;
            } else {
                detectDataTypes(headers, detector, epv);

            }
        });


        epv.resetTypes.addActionListener(al -> imp.resetDataTypes(gridTable));
        epv.maxColumnsSpinner.setValue(eis.getMaxColumns());
        epv.maxColumnsSpinner.addChangeListener(l -> eis.setMaxColumns((int) epv.maxColumnsSpinner.getValue()));

        imp.setModelData(gridTable, eis, 8);
        epv.editColumnButton.addActionListener(al -> imp.editColumns(eis, gridTable));

        // Runs after setModelData, because detectDataTypes acts only once the grid holds a
        // PreviewTableModel.
        detectDataTypes(headers, detector, epv);
        saveSettings(eis);
        // Frame changes are posted to the Swing event thread, keeping the frame at least 700
        // pixels wide and 550 high.
        SwingUtilities.invokeLater(() -> {
            view.addPreviewPane(epv);
            view.setSize(Math.max(700, view.getWidth()), 550);
            view.setPreferredSize(new Dimension(Math.max(700, view.getWidth()), 550));
            view.revalidate();
            view.pack();
            // The frame is centred relative to a new JFrame that is never shown, which centres it
            // on the screen.
            view.getFrame().setLocationRelativeTo(new JFrame((GraphicsConfiguration) null));
        });

    }

    private void saveSettings(ExcelImportSettings eis) {
        Config config = ConfigHandler.getConfig();
        config.setConfigValue(IMPORT_EXCEL_DETECT_DATATYPES, eis.isDetectDataType());
    }

    /**
     * Column i gets the i-th header name and the detector's merged type for index i. Columns the
     * detector never saw come back EMPTY and become TEXT.
     */
    private void detectDataTypes(Vector headers, ExcelTypeDetector detector, ExcelPreviewView epv) {
        TableModel model = epv.getGridTable().getModel();
        if (model instanceof PreviewTableModel) {
            PreviewTableModel pv = (PreviewTableModel) model;
            for (int i = 0; i < pv.getColumnCount(); i++) {
                pv.setDetectedType(new Column(headers.get(i) + "", getTypeFromCell(detector.getCellType(i))), i);
            }
            pv.fireTableRowsUpdated(0, 0);
        }
    }


    private ColumnType getTypeFromCell(SimpleCellType cc) {

        switch (cc) {
            case BOOL:
                // Booleans were encoded as "1" and "0", so they fit an integer column.
                return ColumnType.INT;
            case INT:
                return ColumnType.INT;
            case FLOAT:
                return ColumnType.FLOAT;
            case DATE:
                return ColumnType.DATETIME;
            default:
                // EMPTY and STRING both fall back to text.
                return ColumnType.TEXT;
        }
    }

    @Override
    public boolean accepts(File file) {
        return ExcelHelper.isExcelFile(file);
    }
}
