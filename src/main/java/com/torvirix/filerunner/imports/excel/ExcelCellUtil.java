/*
 * Turns a POI cell into a display string and, through getCellTypeAndValue, into a coarse
 * SimpleCellType as well. Both public methods first resolve the effective type with getCellType,
 * so formula cells are read by their cached result. Dates become yyyy-MM-dd text, other numbers go
 * through one shared DecimalFormat, and booleans become "1" or "0". The two shared formatter
 * objects are not synchronized internally, so every use locks on the object it calls.
 */
package com.torvirix.filerunner.imports.excel;

import com.siggemannen.core.Tuple;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

public class ExcelCellUtil {

    /**
     * Built once and shared by all callers, so each format call must hold this object's lock.
     */
    static DecimalFormat formatter = getFormatter();

    public static final DateFormat VISKAN_DB_DATE = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * The pattern "#" has no grouping and allows up to 8 fraction digits, rounding half-even: 3.0
     * gives "3", 2.5 gives "2.5", 1234567 gives "1234567", and 1.123456789 gives "1.12345679". US
     * symbols fix the decimal separator to ".", which the INT/FLOAT test relies on.
     */
    public static DecimalFormat getFormatter() {
        DecimalFormat df = new DecimalFormat("#");
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        df.setMaximumFractionDigits(8);
        return df;
    }

    public static Tuple<SimpleCellType, String> getCellTypeAndValue(Cell c) {
        String val = null;
        CellType cellType = getCellType(c);

        // BLANK, ERROR and _NONE have no case below, so they return EMPTY with a null value.
        SimpleCellType simpleType = SimpleCellType.EMPTY;
        switch (cellType) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(c)) {
                    synchronized (VISKAN_DB_DATE) {
                        val = VISKAN_DB_DATE.format(c.getDateCellValue());
                    }
                    simpleType = SimpleCellType.DATE;
                } else {
                    double numericCellValue = c.getNumericCellValue();
                    synchronized (formatter) {
                        val = formatter.format(numericCellValue);
                    }
                    // The type comes from the formatted text, not the raw double, so 4.0 ("4") is
                    // INT. A value like 2.000000001 also rounds to "2" and becomes INT.
                    if (val.contains(".")) {
                        simpleType = SimpleCellType.FLOAT;
                    } else {
                        simpleType = SimpleCellType.INT;
                    }
                }
                break;
            case STRING:
                val = c.getStringCellValue();
                simpleType = SimpleCellType.STRING;
                break;
            case BOOLEAN:
                // Booleans are encoded as digits, which is why the previewer maps BOOL to an
                // integer column.
                val = c.getBooleanCellValue() ? "1" : "0";
                simpleType = SimpleCellType.BOOL;
                break;
        }
        return Tuple.of(simpleType, val);
    }

    /**
     * Performs the same conversion as getCellTypeAndValue but returns only the string, with null
     * for blank, error or missing cells.
     */
    public static String getCellValue(Cell c) {
        String val = null;
        CellType cellType = getCellType(c);

        switch (cellType) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(c)) {
                    synchronized (VISKAN_DB_DATE) {
                        val = VISKAN_DB_DATE.format(c.getDateCellValue());
                    }
                } else {
                    synchronized (formatter) {
                        val = formatter.format(c.getNumericCellValue());
                    }
                }
                break;
            case STRING:
                val = c.getStringCellValue();
                break;
            case BOOLEAN:
                val = c.getBooleanCellValue() ? "1" : "0";
                break;
        }
        return val;
    }

    private static CellType getCellType(Cell cell) {
        // A null cell maps to _NONE, which falls through every case in the callers. A formula maps
        // to the type of its last computed result, so the value shown is whatever was cached in
        // the file.
        return cell == null ? CellType._NONE : cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
    }
}
