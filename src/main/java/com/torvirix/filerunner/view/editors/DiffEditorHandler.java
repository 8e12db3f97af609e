/*
 * Shows a diff viewer inside a tab and claims only tab contents whose content type is
 * "filerunner/diff". It cannot open files, never saves, and always reports a clean state; replaced
 * and deleted do nothing.
 */
package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.view.tabs.ITabEditor;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.siggemannen.datacomparer.DiffViewer;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Optional;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class DiffEditorHandler implements IEditorHandler<RSyntaxTextArea> {

    @Override
    public ITabEditor<RSyntaxTextArea> create(TabContent tc) {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        // The viewer is built into the panel with an empty argument array, and its status bar is
        // hidden.
        final DiffViewer viewer = new DiffViewer(panel, new String[0]);
        viewer.getStatusBar().setVisible(false);
        return new ITabEditor<RSyntaxTextArea>() {
            @Override
            public JComponent getMainComponent() {
                return panel;
            }

            @Override
            public RSyntaxTextArea getEditorComponent() {
                // Both the editor component and getData come from the viewer's last text area,
                // read at each call, not when the tab is created.
                return viewer.getLastTextArea();
            }

            @Override
            public String getData() {
                return viewer.getLastTextArea().getText();
            }

            @Override
            public TabContent resyncElementBeforeDelete(TabContent tabContent) {
                return tabContent;
            }
        };
    }

    @Override
    public void replaced(TabContent newElement, TabContent oldElement, int atTabIndex) {

    }

    @Override
    public Optional<File> save(TabContent tc, boolean saveAs, String encoding) throws Exception {
        // Returning empty reports that no file was written.
        return Optional.empty();
    }

    @Override
    public boolean supports(TabContent tabContent) {
        return "filerunner/diff".equals(tabContent.getContentType());
    }

    @Override
    public boolean supports(File file) {
        // Never claims files, so open below should never be reached through file support.
        return false;
    }

    @Override
    public void deleted(TabContent tabContent) {

    }

    @Override
    public TabContent open(File file, Optional<TabContent> existingFileContent) throws Exception {
        throw new Exception("Cannot open files");
    }

    @Override
    public boolean isDirty(TabContent tabContent) {
        return false;
    }
}
