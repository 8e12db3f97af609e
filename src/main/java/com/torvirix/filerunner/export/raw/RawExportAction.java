/*
 * Exports a ready-made string instead of table data: the exporter lambda handed to the base class
 * ignores the tables and writes only the settings' content. The target file is chosen from the
 * settings' suggested name and filters. getPreferences here returns null, and each output goes to
 * a single file unless a subclass says otherwise.
 */
package com.torvirix.filerunner.export.raw;

import com.torvirix.filerunner.export.ExportAction;
import com.torvirix.filerunner.view.results.IResultSetTable;

import java.nio.charset.Charset;
import java.util.List;

import javax.swing.JFrame;

public abstract class RawExportAction extends ExportAction<RawSetting> {

    public RawExportAction(String name, JFrame container) {
        super(name, (rstd, selectionOnly, outStream, preferences, progress) -> {
            // Encodes with the JVM default charset, so the same content can produce different
            // bytes on machines with different defaults.
            outStream.write(preferences.getContent().getBytes(Charset.defaultCharset().name()));
            return true;
        }, container);
    }

    @Override
    public String getIcon() {
        return null;
    }

    @Override
    public String getFile(RawSetting preferences) {
        return getFileToExportTo(preferences.getSuggestedFileName(), preferences.getExtensions());
    }

    @Override
    public boolean isRawDataExport() {
        return true;
    }

    @Override
    protected boolean isFilePerModel(List<IResultSetTable> model, boolean selectionOnly) {
        return false;
    }

    @Override
    public RawSetting getPreferences(List<IResultSetTable> model, boolean selectionOnly) {
        return null;
    }
}
