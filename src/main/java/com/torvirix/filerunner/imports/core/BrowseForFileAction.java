/*
 * Button action that lets the user pick a file, stores its path in the shared FileImporterModel
 * and rebuilds the preview if it is visible. The chooser starts in the location remembered in user
 * preferences for this package, falling back to the model's current file name.
 */
package com.torvirix.filerunner.imports.core;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

public class BrowseForFileAction extends AbstractAction {
    private final FileImporterModel model;
    private final PreviewAction previewAction;
    private final MainFrame view;

    public BrowseForFileAction(FileImporterModel model,
                               MainFrame view, PreviewAction previewAction) {
        this.model = model;
        this.view = view;
        this.previewAction = previewAction;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JFileChooser c = new JFileChooser();
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        String lastdir = prefs.get("lastdir", null);

        // With no stored location the current file name is used; an empty name gives null, which
        // JFileChooser treats as the user's default directory.
        c.setCurrentDirectory(lastdir == null ? (model.getFileName().length() > 0
                ? new File(model.getFileName()) : null) : new File(lastdir));

        // The event source must be a JComponent, otherwise the cast throws ClassCastException.
        int result = c.showOpenDialog(SwingUtilities.getWindowAncestor(
                (JComponent) e.getSource()));

        if (result == JFileChooser.APPROVE_OPTION) {
            File file = c.getSelectedFile();
            if (file != null) {
                model.setFileName(file.getPath());
                // Stores the chosen file's own path; setCurrentDirectory uses the parent of a path
                // that is not a directory, so the next browse opens in that file's folder.
                prefs.put("lastdir", file.getAbsolutePath());
                if (previewAction.isVisible()) {
                    // The old preview is cleared before a new one is built, and only while the
                    // preview is visible.
                    view.previewPane.removeAll();
                    previewAction.preview();
                }
            }
        }

    }
}
