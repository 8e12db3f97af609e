/*
 * Mutable holder used by import settings for the column definitions of the source and the user's
 * column selection; AImporter.prepareForImport reads both, matching 1-based selected ordinals
 * against positions in the column list.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.dbrunner.table.Column;

import java.util.List;

public class AColumnSettings {

    protected List<Column> dbColumns;
    protected ColumnSelected columnSelected;

    public List<Column> getDbColumns() {
        return dbColumns;
    }

    public void setDbColumns(List<Column> dbColumns) {
        this.dbColumns = dbColumns;
    }

    public ColumnSelected getColumnSelected() {
        return columnSelected;
    }

    public void setColumnSelected(ColumnSelected columnSelected) {
        this.columnSelected = columnSelected;
    }
}
