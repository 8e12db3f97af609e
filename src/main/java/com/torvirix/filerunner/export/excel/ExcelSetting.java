/*
 * Carries the sheet names chosen in the dialog, one per result in order, where null keeps the
 * default name; otherwise it marks a cancelled dialog, whose sheet names are null.
 */
package com.torvirix.filerunner.export.excel;

import java.util.List;

class ExcelSetting {
    private final List<String> sheetNames; // can be null
    private final boolean cancelled;

    ExcelSetting(List<String> sheetNames) {
        this.sheetNames = sheetNames;
        this.cancelled = false;
    }

    private ExcelSetting() {
        this.cancelled = true;
        this.sheetNames = null;
    }

    static ExcelSetting cancelled() {
        return new ExcelSetting();
    }

    public List<String> getSheetNames() {
        return sheetNames;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
