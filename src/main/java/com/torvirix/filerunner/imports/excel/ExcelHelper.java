/*
 * Opens a spreadsheet file as a POI Workbook by trying readers in turn: HSSF for the older binary
 * format first. If POI reports OOXML content, it tries a streaming reader, and if that throws, a
 * fully loaded XSSFWorkbook. Read failures are wrapped in InvalidImportFileException. isExcelFile
 * is a separate, cheap check that looks only at the file and its extension. The caller owns the
 * returned workbook and is expected to close it.
 */
package com.torvirix.filerunner.imports.excel;

import com.monitorjbl.xlsx.StreamingReader;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.imports.core.InvalidImportFileException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelper {
    public static Workbook readWorkbook(File file) throws InvalidImportFileException {
        Workbook wb = null;
        try {
            // HSSF throws OfficeXmlFileException when it meets .xlsx content, and that exception
            // is what routes the file to the xlsx branches below.
            wb = new HSSFWorkbook(new FileInputStream(file));
        } catch (IOException e) {
            throw new InvalidImportFileException(InvalidImportFileException.Reason.UNKNOWN, "Failed to read from file: " + file, e);
        } catch (OfficeXmlFileException ex) {
            try {
                // Any exception from the streaming reader, not only I/O errors, triggers the full
                // in-memory XSSF fallback.
                wb = openStreamed(file);
            } catch (Exception e) {
                try {
                    wb = new XSSFWorkbook(new FileInputStream(file));
                } catch (IOException e1) {
                    throw new InvalidImportFileException(InvalidImportFileException.Reason.UNKNOWN, "Failed to read from file: " + file, e1);
                } catch (OfficeXmlFileException e1) {
                    // Reached when the content is neither binary nor streamable OOXML that XSSF
                    // accepts.
                    throw new InvalidImportFileException(InvalidImportFileException.Reason.UNKNOWN, "Couldn't read the file, perhaps it's not an excel file?", e1);
                }
            }
        }
        // The policy call is allowed to fail, for example on a workbook type that does not support
        // it. The workbook is returned either way.
        try {
            wb.setMissingCellPolicy(Row.MissingCellPolicy.RETURN_NULL_AND_BLANK);
        } catch (Exception ex) {
        }

        return wb;
    }

    private static Workbook openStreamed(File file) throws InvalidImportFileException {
        InputStream is = null;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // Opening the stream is the only step here that maps to FILE_NOT_FOUND; errors from
            // the builder are rethrown unchanged for readWorkbook to catch.
            throw new InvalidImportFileException(InvalidImportFileException.Reason.FILE_NOT_FOUND, "Error while opening lib", e);
        }
        // The stream is handed to the workbook; it is closed here only if opening fails. Only a
        // window of rows is held in memory, which keeps large .xlsx files from being fully loaded.
        try {
            return StreamingReader.builder()
                    .rowCacheSize(5_000)    // number of rows to keep in memory
                    .bufferSize(1024)     // buffer size to use when reading the InputStream
                    .open(is);
        } catch (RuntimeException e) {
            try {
                is.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }


    public static boolean isExcelFile(File file) {
        // Only existence, being a regular file and the extension are checked. Content is verified
        // later, when readWorkbook opens it.
        return file != null && file.exists() && file.isFile() && FileUtils.hasExtension(file, "xls", "xlsx");
    }

}
