/*
 * Pairs a Swing menu item with the groups of sub-items shown beneath it. The list given to the
 * constructor is kept as it is rather than copied, so a caller may fill it afterwards, as FileMenu
 * does.
 */
package com.torvirix.filerunner.view.menu;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JMenuItem;

public class MenuItem implements IMenuItem {

    private final JMenuItem menuItem;
    private final List<IMenuItemGroup> subItems;

    public MenuItem(JMenuItem menuItem) {
        this.menuItem = menuItem;
        subItems = new ArrayList<>();
    }

    /**
     * Non-empty sub-groups are only rendered when menuItem is a JMenu.
     */
    public MenuItem(JMenuItem menuItem, List<IMenuItemGroup> subItems) {
        this.menuItem = menuItem;
        this.subItems = subItems;
    }

    public MenuItem(Action action) {
        this(new JMenuItem(action));
    }

    public MenuItem(Action action, List<IMenuItemGroup> subItems) {
        this(new JMenuItem(action), subItems);
    }

    @Override
    public List<IMenuItemGroup> subItems() {
        return subItems;
    }

    @Override
    public JMenuItem getItem() {
        return menuItem;
    }

    @Override
    public String toString() {
        return menuItem.getText();
    }

}
