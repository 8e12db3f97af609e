/*
 * Binds keyboard shortcuts to actions on a tab component. The action's name is the key that joins
 * its input maps to its action map. The other two overloads wrap a Runnable or a FileRunnerAction
 * in an AbstractAction.
 */
package com.torvirix.filerunner.view.tabs;

import com.torvirix.filerunner.action.FileRunnerAction;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class TabActionUtils {
    public static void addAction(final JComponent tab, final Action action, final KeyStroke shortcut) {
        // Registered both for the whole focused window and for when focus is inside the tab, so
        // the shortcut fires from either; an existing binding under the same name is replaced.
        tab.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(shortcut, action.getValue(Action.NAME));
        tab.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(shortcut, action.getValue(Action.NAME));
        tab.getActionMap().put(action.getValue(Action.NAME), action);
    }

    public static void addAction(final JComponent tab, final String name, final Runnable r, final KeyStroke shortcut) {
        addAction(tab, new AbstractAction(name) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                r.run();
            }
        }, shortcut);
    }

    public static void addAction(final JComponent tab, final FileRunnerAction r) {
        addAction(tab, new AbstractAction(r.id()) {
            @Override
            public void actionPerformed(final ActionEvent e) {
                r.actionPerformed(e);
            }
        }, r.getDefaultKeyStroke());
    }
}
