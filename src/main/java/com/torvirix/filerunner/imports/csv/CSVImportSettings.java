/*
 * Holds the CSV import options (quote, separator, header row, row-number column, row limit and
 * rows to skip) and reports each change through the inherited fireEvent. Each setter saves the old
 * value, stores the new one, and only then fires an event named after the field with both values,
 * so listeners already see the updated state.
 */
package com.torvirix.filerunner.imports.csv;

import com.torvirix.filerunner.imports.core.ImportSettings;

import java.util.HashSet;
import java.util.Set;

public class CSVImportSettings extends ImportSettings {

    /**
     * Same text as the event name fired by setIncludeRowNumberColumn.
     */
    private static final String INCLUDE_ROW_NUMBER_COLUMN = "includeRowNumberColumn";

    /**
     * Empty means no quote character, which CSVImporter passes on as char 0.
     */
    private String quotedChar = "";
    /**
     * Empty makes CSVImporter ask for preferences before importing; only the first code point is
     * used as the delimiter.
     */
    private String charSeparator = "";
    private boolean firstRowHeaders = true;
    private boolean includeRowNumberColumn = true;
    /**
     * Built per instance by buildSet and holds only the row-number property name.
     */
    public Set<String> IGNORE_VISUAL_PROPERTIES = buildSet();
    /**
     * Zero or less means no row limit in CSVImporter.
     */
    private int maxRows = 0;
    /**
     * Rows discarded before the header row is read.
     */
    private int skipRowsBeforeHeader = 0;
    /**
     * Rows discarded after the header row, before data starts.
     */
    private int skipRowsAfterHeader = 0;

    public String getQuotedChar() {
        return quotedChar;
    }

    private Set<String> buildSet() {
        Set<String> set = new HashSet<>();
        set.add(INCLUDE_ROW_NUMBER_COLUMN);
        return set;
    }

    public void setQuotedChar(String quotedChar) {
        Object oldValue = this.quotedChar;
        this.quotedChar = quotedChar;
        fireEvent("quotedChar", oldValue, quotedChar);
    }

    public String getCharSeparator() {
        return charSeparator;
    }

    public void setCharSeparator(String charSeparator) {
        Object oldValue = this.charSeparator;
        this.charSeparator = charSeparator;
        fireEvent("charSeparator", oldValue, charSeparator);
    }

    public boolean isFirstRowHeaders() {
        return firstRowHeaders;
    }

    public void setFirstRowHeaders(boolean firstRowHeaders) {
        // Primitive old values are boxed, so fireEvent receives objects.
        Object oldValue = this.firstRowHeaders;
        this.firstRowHeaders = firstRowHeaders;
        fireEvent("firstRowHeaders", oldValue, firstRowHeaders);
    }

    public boolean isIncludeRowNumberColumn() {
        return includeRowNumberColumn;
    }

    public void setIncludeRowNumberColumn(boolean includeRowNumberColumn) {
        Object oldValue = this.includeRowNumberColumn;
        this.includeRowNumberColumn = includeRowNumberColumn;
        fireEvent("includeRowNumberColumn", oldValue, includeRowNumberColumn);
    }

    public int getMaxRows() {
        return maxRows;
    }

    public void setMaxRows(int maxRows) {
        Object oldValue = this.maxRows;
        this.maxRows = maxRows;
        fireEvent("maxRows", oldValue, maxRows);
    }

    public int getSkipRowsBeforeHeader() {
        return skipRowsBeforeHeader;
    }

    public void setSkipRowsBeforeHeader(int skipRowsBeforeHeader) {
        Object oldValue = this.skipRowsBeforeHeader;
        this.skipRowsBeforeHeader = skipRowsBeforeHeader;
        fireEvent("skipRowsBeforeHeader", oldValue, skipRowsBeforeHeader);
    }

    public int getSkipRowsAfterHeader() {
        return skipRowsAfterHeader;
    }

    public void setSkipRowsAfterHeader(int skipRowsAfterHeader) {
        Object oldValue = this.skipRowsAfterHeader;
        this.skipRowsAfterHeader = skipRowsAfterHeader;
        fireEvent("skipRowsAfterHeader", oldValue, skipRowsAfterHeader);
    }
}
