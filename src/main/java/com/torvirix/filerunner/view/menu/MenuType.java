/*
 * Enumerates the top-level menus, each carrying the display caption returned by getCaption.
 */
package com.torvirix.filerunner.view.menu;

public enum MenuType {
    FILE("File"), EDIT("Edit"), QUERY("Query"), TOOLS("Tools"), PREFERENCES("Preferences"), HELP("Help");

    private final String caption;

    private MenuType(String caption) {
        this.caption = caption;
    }

    String getCaption() {
        return caption;
    }
}
