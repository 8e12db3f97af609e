/*
 * Marks something tied to an editor area that EditorManager closes when that area's tab is
 * removed.
 */
package com.torvirix.filerunner.view;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public interface IEditorResource {
    void close(RSyntaxTextArea rx);
}
