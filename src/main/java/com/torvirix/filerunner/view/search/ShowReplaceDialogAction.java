/*
 * Opens the shared replace dialog for the current editor tab, working like the find action with
 * the roles of the two dialogs swapped. The search status message is cleared and the find dialog
 * is hidden at once. Closing the tooltip and showing the replace dialog wait for a later turn of
 * the Swing event queue. Because the dialogs share one search context, text typed into find
 * carries over.
 */
package com.torvirix.filerunner.view.search;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.view.EditorManager;
import com.torvirix.filerunner.view.IStatusUpdater;
import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;
import com.siggemannen.core.Tuple;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

@Singleton
public class ShowReplaceDialogAction implements FileRunnerAction {

    private final JFrame mainFrame;
    private final IStatusUpdater updater;
    private final FindDialog findDialog;
    private final ReplaceDialog replaceDialog;
    private final EditorManager manager;

    @Inject
    public ShowReplaceDialogAction(@Named("mainFrame") final JFrame mainFrame,
                                   final IStatusUpdater updater,
                                   final Tuple<FindDialog, ReplaceDialog> dialogs,
                                   final EditorManager manager) {
        this.mainFrame = mainFrame;
        this.updater = updater;
        this.manager = manager;
        this.findDialog = dialogs.first();
        this.replaceDialog = dialogs.second();
    }

    public void actionPerformed(final ActionEvent e) {
        updater.removeMessage(SearchModule.MESSAGE_TAG);
        if (findDialog.isVisible()) {
            findDialog.setVisible(false);
        }
        // Deferred so it runs after the event that fired this action has been fully handled.
        SwingUtilities.invokeLater(() -> {
            final RSyntaxTextArea tab = manager.getCurrentTab();
            // closeToolTip exists only on RSQLSyntaxTextArea, so other tab types skip it.
            if (tab != null && tab instanceof RSQLSyntaxTextArea) {
                ((RSQLSyntaxTextArea)tab).closeToolTip();
            }
            replaceDialog.setVisible(true);
        });
    }

    @Override
    public String id() {
        return "replace";
    }

    @Override
    public KeyStroke getDefaultKeyStroke() {
        // Menu shortcut key plus H, for example Ctrl+H.
        return KeyStroke.getKeyStroke(KeyEvent.VK_H, mainFrame.getToolkit().getMenuShortcutKeyMask());
    }
}
