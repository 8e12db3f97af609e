/*
 * Handles a browse action by opening a multi-select chooser for either files or folders. The
 * chooser starts in the model's default path when that names an existing directory. The model's
 * script table data is then replaced with what FilesToRunTablePopulator produces from the
 * selection.
 */
package com.torvirix.filerunner.view;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFileChooser;

public class BrowseForScriptsController implements ActionListener {
    
    private final RunnerModel model;
    private final Component frame;
    private final boolean filesOnly;

    public BrowseForScriptsController(RunnerModel model, Component frame, boolean filesOnly) {
        this.model = model;
        this.frame = frame;
        this.filesOnly = filesOnly;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        if(filesOnly) {
        	fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        } else {
        	fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        fc.setMultiSelectionEnabled(true);
        
        // An empty default path is skipped, and a path that is missing or not a directory leaves
        // the chooser at its own default.
        if(model.getDefaultPath().getValue().length() > 0) {
        	final File dir = new File(model.getDefaultPath().getValue());
        	if(dir.exists() && dir.isDirectory()) {
        		fc.setCurrentDirectory(dir);
        	}
        }

        int result = fc.showOpenDialog(frame);

        if (result == JFileChooser.APPROVE_OPTION) {
        	// Processing runs inline between the two cursor changes, so the wait cursor covers
        	// exactly that call.
        	frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        	model.getScriptTableModel().setData(FilesToRunTablePopulator.processFileOrFolder(Arrays.asList(fc.getSelectedFiles())));
        	
        	frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }
}
