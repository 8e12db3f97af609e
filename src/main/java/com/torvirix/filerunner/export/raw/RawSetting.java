/*
 * Immutable holder for the text a raw export writes, the file chooser filters and an optional
 * suggested file name.
 */
package com.torvirix.filerunner.export.raw;

import javax.swing.filechooser.FileNameExtensionFilter;

public class RawSetting {

    private final String content;
    private final FileNameExtensionFilter[] fileNames;
    private final String suggestedFileName;

    /**
     * Leaves the suggested file name null; the filters array is stored as given, so a caller that
     * passes an array and later changes it changes what getExtensions returns.
     */
    public RawSetting(String content, FileNameExtensionFilter... filters) {
        this(content, null, filters);
    }

    public RawSetting(String content, String suggestedFileName, FileNameExtensionFilter... filters) {
        this.content = content;
        this.fileNames = filters;
        this.suggestedFileName = suggestedFileName;
    }

    public String getContent() {
        return content;
    }

    public FileNameExtensionFilter[] getExtensions() {
        return fileNames;
    }

    public String getSuggestedFileName() {
        return suggestedFileName;
    }
}
