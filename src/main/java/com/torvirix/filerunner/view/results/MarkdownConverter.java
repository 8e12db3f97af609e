/*
 * Writes a Markdown pipe table: a header row, a separator row of dashes and one line per row, with
 * pipes inside names and values escaped by a backslash. For columns a and b and one row of 1 and
 * null it gives | a | b |, then | ----- | ----- |, then | 1 | NULL |.
 */
package com.torvirix.filerunner.view.results;

public class MarkdownConverter extends	 AResultSetConverter {

    private static final String COLUMN_SEPARATOR = "|";

    @Override
    protected void columnHeader(StringBuilder sb, int col, int colCount, String colName) {
        // A space before every pipe but the first, with the closing space and pipe from
        // afterLastColumn, gives | a | b |.
        if (col != 0) sb.append(" ");
        sb.append(COLUMN_SEPARATOR).append(" ").append(colName.replace(COLUMN_SEPARATOR, "\\"+COLUMN_SEPARATOR));

    }

    @Override
    protected void afterLastColumn(StringBuilder sb) {
        sb.append(" ").append(COLUMN_SEPARATOR).append(System.lineSeparator());
    }

    @Override
    protected void postHeader(StringBuilder sb, int colcount) {
        sb.append(COLUMN_SEPARATOR);
        for (int i = 0; i < colcount; i++) {
            sb.append(" ----- ").append(COLUMN_SEPARATOR);
        }
        sb.append(System.lineSeparator());
    }


    @Override
    protected void rowStart(StringBuilder sb) {
        sb.append(COLUMN_SEPARATOR);
    }

    @Override
    protected void row(StringBuilder sb, int row, int col, String displayValue) {
        sb.append(" ").append(displayValue == null ? "NULL" : displayValue.replace(COLUMN_SEPARATOR, "\\|")).append(" ").append(COLUMN_SEPARATOR);
    }

    @Override
    protected void postRow(StringBuilder sb, boolean last) {
        sb.append(System.lineSeparator());
    }
}
