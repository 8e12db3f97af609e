/*
 * Holds a fixed list of menu items for an IMenuItemGroup.
 */
package com.torvirix.filerunner.view.menu;

import java.util.Arrays;
import java.util.List;

public class MenuItemGroup implements IMenuItemGroup {
    private final List<IMenuItem> contents;

    public MenuItemGroup(List<IMenuItem> contents) {
        this.contents = contents;
    }

    public MenuItemGroup(IMenuItem contents) {
        // Arrays.asList wraps the single item in a fixed-size list, so it cannot be added to or
        // removed from.
        this.contents = Arrays.asList(contents);
    }

    @Override
    public List<IMenuItem> getContents() {
        return contents;
    }

}
