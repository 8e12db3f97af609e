/*
 * Contract for a menu that holds items and item groups under integer sort groups; getComponents
 * returns them in order, and triggerReload notifies registered listeners.
 */
package com.torvirix.filerunner.view.menu;

import java.util.List;

public interface IMenu {

    MenuType getType();

    void addItem(IMenuItem item, int sortGroup);

    List<IMenuComponent> getComponents();

    void clear();

    void addItemGroup(IMenuItemGroup itemGroup, int sortGroup);

    void replaceItem(IMenuItem oldItem, IMenuItem newItem);

    void replaceItem(IMenuItemGroup oldItem, IMenuItemGroup newItem);

    void addChangeListener(ChangeListener listener);

    void triggerReload();

    public static interface ChangeListener {

        void changed(IMenu menu);
    }
}
