/*
 * Registers and unregisters components with a tab manager switcher.
 */
package com.torvirix.filerunner.view.tabs;

import java.awt.Component;

public interface ITabManagerSwitcher {
    void register(Component... component);

    void unregister(Component component);
}
