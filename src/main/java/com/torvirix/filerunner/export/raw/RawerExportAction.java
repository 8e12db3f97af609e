/*
 * Raw export that differs from its parent only by reporting one output file per model; the icon
 * override just delegates, so it still returns null.
 */
package com.torvirix.filerunner.export.raw;

import com.torvirix.filerunner.view.results.IResultSetTable;

import java.util.List;

import javax.swing.JFrame;

public class RawerExportAction extends  RawExportAction {


    public RawerExportAction(String name, JFrame container) {
        super(name, container);
    }

    @Override
    public String getIcon() {
        return super.getIcon();
    }

    @Override
    protected boolean isFilePerModel(List<IResultSetTable> model, boolean selectionOnly) {
        return true;
    }
}
