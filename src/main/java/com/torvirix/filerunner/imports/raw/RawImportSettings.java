/*
 * Holds the settings of a whole-file import as a plain mutable bean, with a getter and setter for
 * each setting and no checks in any setter. A fresh instance has null strings, style and encoding
 * and false flags, so every value that is needed has to be set before use.
 */
package com.torvirix.filerunner.imports.raw;

import com.torvirix.filerunner.core.Encoding;

/**
 * Settings of a whole-file import: the table and the column each file goes into, how the content
 * is stored and read, and the optional column holding the file's path.
 */
public class RawImportSettings {
    private String tableName;
    private String columnName;
    /**
     * Null until set; nothing here picks a default content style.
     */
    private RawStyle style;
    /**
     * Null until set, as no encoding is chosen by default.
     */
    private Encoding encoding;
    /**
     * Empty means the column type follows the style.
     */
    private String dataType;
    /**
     * The flag and the column name are stored separately, so the name is kept even while the flag
     * is false.
     */
    private boolean addFileNameField;
    private String fileNameField;
    /**
     * Both flags default to false, so archives are stored as they are and a file is not split into
     * lines unless these are set.
     */
    private boolean unpackFile;
    private boolean splitOnNewLines;

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public RawStyle getStyle() {
        return style;
    }

    public void setStyle(RawStyle style) {
        this.style = style;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    public void setEncoding(Encoding encoding) {
        this.encoding = encoding;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isAddFileNameField() {
        return addFileNameField;
    }

    public void setAddFileNameField(boolean addFileNameField) {
        this.addFileNameField = addFileNameField;
    }

    public String getFileNameField() {
        return fileNameField;
    }

    public void setFileNameField(String fileNameField) {
        this.fileNameField = fileNameField;
    }

    public boolean isUnpackFile() {
        return unpackFile;
    }

    public void setUnpackFile(boolean unpackFile) {
        this.unpackFile = unpackFile;
    }

    public boolean isSplitOnNewLines() {
        return splitOnNewLines;
    }

    public void setSplitOnNewLines(boolean splitOnNewLines) {
        this.splitOnNewLines = splitOnNewLines;
    }
}
