/*
 * Notified when a tab becomes active; the added, removed and dropped-from-restore events default
 * to doing nothing.
 */
package com.torvirix.filerunner.view.tabs;

public interface TabListener {
    void newActive(TabContent tc);
    default void editorAdded(final TabContent tc) {}
    default void editorRemoved(final TabContent tc) {}
    default void removedFromResurrection(final TabContent tc) {}
}
