/*
 * Renders a result table as a plain-text grid. It prints a TextTable built from the table's model
 * into an in-memory UTF-8 stream, then decodes those bytes back into a StringBuilder.
 */
package com.torvirix.filerunner.view.results;

import dnl.utils.text.table.TextTable;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextResultSetConverter implements IResultSetConverter<StringBuilder> {

    private static Logger LOGGER = LoggerFactory.getLogger(TextResultSetConverter.class);



    @Override
    public StringBuilder convert(IResultSetTable rstm) {

        TextTable tt = new TextTable(rstm.getTableModel(), true);

        StringBuilder sb = new StringBuilder();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        String utf8 = StandardCharsets.UTF_8.name();
        // Printing errors are logged and not rethrown, so any output written before the failure is
        // still returned.
        try {
            try (PrintStream ps = new PrintStream(baos, true, utf8);) {
                tt.printTable(ps, 0);
            }

        } catch (Exception e) {
            LOGGER.error("Error occured while parsing data", e);
        }

        try {
            return new StringBuilder(baos.toString(utf8));
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("Error occured while converting to utf8", e);
        }
        // Reached only when decoding fails, in which case the result is an empty builder.
        return sb;

    }


}
