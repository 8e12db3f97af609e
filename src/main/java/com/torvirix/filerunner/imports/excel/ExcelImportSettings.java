/*
 * Holds the options for an Excel import: a 1-based sheet number, rows skipped before and after the
 * header row, a row-number column flag, type detection and a column cap. Every setter stores the
 * new value and then calls fireEvent with a property name and the old and new values, so listeners
 * such as the previewer can react.
 */
package com.torvirix.filerunner.imports.excel;

import com.torvirix.filerunner.imports.core.ImportSettings;

import lombok.Getter;

@Getter
public class ExcelImportSettings extends ImportSettings {


    /**
     * Default column cap, copied into each new instance's maxColumns when the instance is created.
     */
    public static int MAX_COLUMNS = 250;

    public ExcelImportSettings() {
    }

    @Getter
    private int sheet = 1;
    public void setSheet(int sheet) {
        // Zero and negative values are rejected before anything changes, so no event fires for
        // them.
        if (sheet <= 0) {
            throw new RuntimeException("Sheet is 1-based");
        }
        Object oldValue = this.sheet;
        this.sheet = sheet;
        fireEvent("sheet", oldValue, sheet);
    }

    @Getter
    private int skipBeforeHeader=0;
    public void setSkipBeforeHeader(int skipBeforeHeader) {
        Object oldValue = this.skipBeforeHeader;
        this.skipBeforeHeader = skipBeforeHeader;
        // The event name "skipBefore" differs from the field name, and listeners match on the
        // event name.
        fireEvent("skipBefore", oldValue, skipBeforeHeader);
    }

    @Getter
    private int skipAfterHeader=0;
    public void setSkipAfterHeader(int skipAfterHeader) {
        Object oldValue = this.skipAfterHeader;
        this.skipAfterHeader = skipAfterHeader;
        // Fired as "skipAfter", which listeners see instead of the field name.
        fireEvent("skipAfter", oldValue, skipAfterHeader);
    }

    @Getter
    private boolean includeRowNumberColumn=true;
    public void setIncludeRowNumberColumn(boolean includeRowNumberColumn) {
        Object oldValue = this.includeRowNumberColumn ;
        this.includeRowNumberColumn= includeRowNumberColumn;
        fireEvent("includeRowNumberColumn", oldValue, includeRowNumberColumn);
    }

    @Getter
    private boolean detectDataType = true;
    public void setDetectDataType(boolean detectDataType) {
        Object oldValue = this.detectDataType;
        this.detectDataType = detectDataType;
        fireEvent("detectDataType", oldValue, detectDataType);
    }

    @Getter
    private int maxColumns = MAX_COLUMNS;
    public void setMaxColumns(int maxColumns) {
        System.out.println(maxColumns);
        Object oldValue = this.maxColumns;
        this.maxColumns = maxColumns;
        fireEvent("maxColumns", oldValue, maxColumns);
    }
}
