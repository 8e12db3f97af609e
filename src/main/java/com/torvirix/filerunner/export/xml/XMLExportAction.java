/*
 * Guice-managed single instance of the XML export action, built with the frame bound under the
 * name mainFrame and an XMLExporter that does the writing. It asks for a target file with an .xml
 * filter, reports one file per model, and ignores its Object preferences.
 */
package com.torvirix.filerunner.export.xml;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.export.ExportAction;
import com.torvirix.filerunner.view.results.IResultSetTable;

import java.util.List;

import javax.swing.JFrame;
import javax.swing.filechooser.FileNameExtensionFilter;

@Singleton
public class XMLExportAction extends ExportAction<Object> {

    @Inject
    public XMLExportAction(@Named("mainFrame") JFrame mainFrame) {
        super("XML", new XMLExporter(), mainFrame);
    }

    @Override
    public String getFile(Object preferences) {
        return getFileToExportTo(new FileNameExtensionFilter("XML (*.xml)", "xml"));
    }

    @Override
    protected boolean isFilePerModel(List<IResultSetTable> model, boolean selectionOnly) {
        return true;
    }

    @Override
    public String getIcon() {
        return "xml.png";
    }
}
