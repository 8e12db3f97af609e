/*
 * Writes a tab-separated text table: each header name and cell follows a tab, a dashed line
 * follows the header, and each row ends with the platform line separator.
 */
package com.torvirix.filerunner.view.results;

public class CompactConverter extends AResultSetConverter {

    private static final String COLUMN_SEPARATOR = "\t";

    @Override
    protected void columnHeader(StringBuilder sb, int col, int colCount, String colName) {
        sb.append(COLUMN_SEPARATOR).append(colName);

    }

    @Override
    protected void afterLastColumn(StringBuilder sb) {
        sb.append(System.lineSeparator());
    }

    @Override
    protected void postHeader(StringBuilder sb, int colcount) {
        sb.append("\t");
        for (int i = 0; i < colcount; i++) {
            // Three dashes per column after one tab, so two columns give a tab then six dashes.
            sb.append("---");
        }
        sb.append(System.lineSeparator());
    }


    @Override
    protected void rowStart(StringBuilder sb) {

    }

    @Override
    protected void row(StringBuilder sb, int row, int col, String displayValue) {
        // Null cells print as the text NULL.
        sb.append("\t").append(displayValue == null ? "NULL" : displayValue);

    }

    @Override
    protected void postRow(StringBuilder sb, boolean last) {
        sb.append(System.lineSeparator());
    }

}
