/*
 * An immutable popup action holding a display name, the runnable executed on selection, and
 * whether it is the default choice. The two-argument constructor delegates with the default flag
 * set to false.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea.completion;

public class PopupAction implements IPopupAction {
    private final String name;
    private final Runnable action;

    private final boolean defaultAction;

    public PopupAction(String name, Runnable action) {
        this(name, action, false);
    }

    public PopupAction(String name, Runnable action, boolean defaultAction) {
        this.name = name;
        this.action = action;
        this.defaultAction = defaultAction;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Runnable getAction() {
        return action;
    }

    @Override
    public boolean isDefaultAction() {
        return defaultAction;
    }
}
