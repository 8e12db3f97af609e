/*
 * Turns a result table into text by a template: convert writes the header and then every row cell
 * by cell, calling hook methods in a fixed order. Subclasses append their own separators in those
 * hooks. Only columnHeader, rowStart, row and postRow must be written; the other hooks do nothing
 * by default.
 */
package com.torvirix.filerunner.view.results;

public abstract class AResultSetConverter implements IResultSetConverter<StringBuilder> {

    @Override
    public StringBuilder convert(IResultSetTable table) {
        StringBuilder sb = new StringBuilder();

        preHeader(sb, table.getColumnCount());
        preFirstColumn(sb);
        for (int col = 0; col < table.getColumnCount(); col++) {
            String colName = table.getColumnName(col);
            columnHeader(sb, col, table.getColumnCount(), colName);
        }

        afterLastColumn(sb);
        postHeader(sb, table.getColumnCount());

        beforeFirstRow(sb);
        // With zero rows the header and its hooks are still written, and afterLastRow and finish
        // still run.
        for (int row = 0; row < table.getRowCount(); row++) {
            rowStart(sb);
            for (int col = 0; col < table.getColumnCount(); col++) {
                String value = table.getValueForDisplay(row, col);
                row(sb, row, col, value);
                // rowColumn runs after each cell and gets true only for the final column; postRow
                // likewise gets true only for the final row.
                rowColumn(sb, col + 1 == table.getColumnCount());

            }
            postRow(sb, row + 1 == table.getRowCount());
        }
        afterLastRow(sb);

        finish(sb);
        return sb;
    }

    protected void preHeader(StringBuilder sb, int colcount) {

    }

    protected void preFirstColumn(StringBuilder sb) {

    }

    protected abstract void columnHeader(StringBuilder sb, int col, int colCount, String colName);

    protected void afterLastColumn(StringBuilder sb) {

    }

    protected void postHeader(StringBuilder sb, int colcount) {

    }

    protected void beforeFirstRow(StringBuilder sb) {

    }

    protected abstract void rowStart(StringBuilder sb);

    protected abstract void row(StringBuilder sb, int row, int col, String displayValue);

    protected void rowColumn(StringBuilder sb, boolean last) {

    }

    protected abstract void postRow(StringBuilder sb, boolean last);

    protected void afterLastRow(StringBuilder sb) {

    }

    protected void finish(StringBuilder sb) {

    }
}
