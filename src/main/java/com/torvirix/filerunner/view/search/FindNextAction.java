/*
 * Runs the next search without showing any dialog: it passes the singleton find dialog an event
 * whose command is FIND, so the search runs as the dialog's own find command would, with the
 * dialog's current settings.
 */
package com.torvirix.filerunner.view.search;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.siggemannen.core.Tuple;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.rsta.ui.search.SearchEvent;

@Singleton
public class FindNextAction implements FileRunnerAction {

    private final FindDialog findDialog;

    @Inject
    FindNextAction(final Tuple<FindDialog, ReplaceDialog> dialogs) {
        this.findDialog = dialogs.first();
    }

    public void actionPerformed(final ActionEvent e) {
        findDialog.actionPerformed(new ActionEvent(this, 0, SearchEvent.Type.FIND.name()));
    }

    @Override
    public String id() {
        return "find-next";
    }

    @Override
    public KeyStroke getDefaultKeyStroke() {
        // F3 with no modifier keys, so the same key is used on every platform.
        return KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0);
    }
}
