package com.torvirix.filerunner.view.tabs;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Hands components added to a container (and everything inside them) to the tab switcher, so the
 * Ctrl+Tab keys work while they have the focus, and takes them back when they are removed.
 */
public class TabSwitcherListener implements ContainerListener {

    private final ITabManagerSwitcher switcher;
    /**
     * What this listener registered, so nothing gets the switcher's key listener twice.
     */
    private final Set<Component> registered = Collections.newSetFromMap(new WeakHashMap<>());

    public TabSwitcherListener(final ITabManagerSwitcher switcher) {
        this.switcher = switcher;
    }

    @Override
    public void componentAdded(final ContainerEvent e) {
        register(e.getChild());
    }

    @Override
    public void componentRemoved(final ContainerEvent e) {
        unregister(e.getChild());
    }

    private void register(final Component c) {
        if (registered.add(c)) {
            switcher.register(c);
        }
        if (c instanceof Container) {
            for (final Component child : ((Container) c).getComponents()) {
                register(child);
            }
        }
    }

    private void unregister(final Component c) {
        if (registered.remove(c)) {
            switcher.unregister(c);
        }
        if (c instanceof Container) {
            for (final Component child : ((Container) c).getComponents()) {
                unregister(child);
            }
        }
    }
}
