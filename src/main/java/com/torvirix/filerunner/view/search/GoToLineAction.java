/*
 * Moves the caret of the current editor tab to a line the user types into a go-to dialog. Any open
 * find or replace dialog is hidden and the search status message is cleared first. Then a new
 * dialog is built on each call, limited to the tab's line count, and its answer is turned into a
 * character offset.
 */
package com.torvirix.filerunner.view.search;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.IStatusUpdater;
import com.siggemannen.core.Tuple;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;

import org.fife.rsta.ui.GoToDialog;
import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.ReplaceDialog;

@Singleton
public class GoToLineAction implements FileRunnerAction {

    private final JFrame mainFrame;
    private final IEditorManager manager;
    private final IStatusUpdater updater;
    private final FindDialog findDialog;
    private final ReplaceDialog replaceDialog;

    @Inject
    GoToLineAction(@Named("mainFrame") final JFrame mainFrame, final IEditorManager manager, final IStatusUpdater updater,
                   final Tuple<FindDialog, ReplaceDialog> dialogs) {
        this.mainFrame = mainFrame;
        this.manager = manager;
        this.updater = updater;
        this.findDialog = dialogs.first();
        this.replaceDialog = dialogs.second();
    }

    public void actionPerformed(final ActionEvent e) {
        if (findDialog.isVisible()) {
            findDialog.setVisible(false);
        }
        if (replaceDialog.isVisible()) {
            replaceDialog.setVisible(false);
        }
        updater.removeMessage(SearchModule.MESSAGE_TAG);
        final GoToDialog dialog = new GoToDialog(mainFrame);
        // Caps input at the tab's line count, so a file of 120 lines accepts 1 to 120.
        dialog.setMaxLineNumberAllowed(manager.getCurrentTab().getLineCount());
        dialog.setVisible(true);
        final int line = dialog.getLineNumber();
        // Line numbers are 1-based; 0 or less means no line was chosen, and the caret is left
        // where it is.
        if (line > 0) {
            try {
                // getLineStartOffset counts lines from 0, hence line - 1: entering 5 moves the
                // caret to the start of the fifth line, index 4.
                manager.getCurrentTab().setCaretPosition(manager.getCurrentTab().getLineStartOffset(line - 1));
            } catch (final BadLocationException ble) {
                // An out-of-range line gives the look-and-feel's error feedback on the tab instead
                // of letting the exception propagate.
                UIManager.getLookAndFeel().provideErrorFeedback(manager.getCurrentTab());
            }
        }
    }

    @Override
    public String id() {
        return "goto-line";
    }

    @Override
    public KeyStroke getDefaultKeyStroke() {
        return KeyStroke.getKeyStroke(KeyEvent.VK_G, mainFrame.getToolkit().getMenuShortcutKeyMask());
    }
}
