/*
 * Writes one result value into a cell as the type its FieldType calls for. Numbers and text are
 * set directly. Dates get a date-only or date-time display format, depending on whether the value
 * has a time part.
 */
package com.torvirix.filerunner.export.excel;

import com.torvirix.filerunner.view.results.FieldType;
import com.torvirix.filerunner.view.results.TimeStampWrapperHandler;
import com.siggemannen.core.MapBuilder;

import java.sql.Timestamp;
import java.util.Date;

import microsoft.sql.DateTimeOffset;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellUtil;

class ExcelHelper {
    static void setExcelValueFromResultSetColumn(FieldType fieldType, Object value, Cell cell, Workbook workbook) {
        // A null value leaves the cell that was already created empty.
        if(value == null) {
            return;
        }

        switch(fieldType) {
            case SQLINTEGER:
            // SQLBOOLEAN values are cast to Integer as well, so they are written as numbers.
            case SQLBOOLEAN:
                cell.setCellValue((Integer)value);
                break;
            // The value is cast to Timestamp, and TimeStampWrapperHandler decides between the
            // date-only and the date-time format.
            case SQLDATE:
                // note that Timestamp is the subclass of java.util.Date so it can be assigned to Date
                if(!TimeStampWrapperHandler.containsTimeInfo((Timestamp)value)) {
                    // not containing time information
                    setDateWithoutTime(cell, (Timestamp) value, workbook);
                }
                else {
                    // containing time information
                    setDateWithTime(cell, (Timestamp)value, workbook);
                }
                break;
            case SQLLONG:
                cell.setCellValue((Long)value);
                break;
            case SQLSTRING:
            case SQLXMLSTRING:
                cell.setCellValue((String)value);
                break;
            case SQLDATEWITHZONE:
                // Written through its timestamp with the date-time format.
                setDateWithTime(cell, ((DateTimeOffset) value).getTimestamp(), workbook);
                break;
            case SQLGEOGRAPHY:
            case SQLGEOMETRY:
                // Geography and geometry values are written as their toString text.
                cell.setCellValue(value.toString());
                break;
            case SQLFLOAT:
                cell.setCellValue((Double)value);
                break;
            default:
                // Any other field type throws, which ends the whole export through the exporter's
                // finally block.
                throw new RuntimeException("Unknown SQL-type " + fieldType + " detected while fetching column value");
        }
    }


    private static void setDateWithTime(Cell cell, Date date, Workbook workbook) {
        // getFormat returns the index of the format string, adding it to the workbook if it is
        // missing. CellUtil then gives the cell a style that has this format, reusing a matching
        // style when the workbook already has one.
        short format = workbook.createDataFormat().getFormat("YYYY-MM-DD HH:MM:SS");
        CellUtil.setCellStyleProperties(cell, new MapBuilder().append("dataFormat", format).build());
        cell.setCellValue(date);
    }

    private static void setDateWithoutTime(Cell cell, Timestamp date, Workbook workbook) {
        short format = workbook.createDataFormat().getFormat("YYYY-MM-DD");
        CellUtil.setCellStyleProperties(cell, new MapBuilder().append("dataFormat", format).build());
        cell.setCellValue(date);
    }

}
