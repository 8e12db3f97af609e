/*
 * Describes a named popup menu entry, its runnable, and a default flag.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.completion;

public interface IPopupAction {
    String getName();

    Runnable getAction();

    default boolean isDefaultAction() { return false; }
}
