/*
 * Callbacks for editor tabs being added, activated and removed. Every method has an empty default,
 * and previewEditorRemoval allows removal unless it is overridden to return false.
 */
package com.torvirix.filerunner.view.tabs;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public interface TabContentEditorListener {
    default void editorAdded(final TabContent tc, final RSyntaxTextArea rx) {}
    default void newActive(final TabContent tc, final ITabEditor rx) {}
    default boolean previewEditorRemoval(final TabContent tc, final ITabEditor rx) { return true; }
    default void editorRemoved(final TabContent tc, final ITabEditor rx) {}
}
