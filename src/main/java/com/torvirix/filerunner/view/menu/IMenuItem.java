/*
 * A menu entry: the Swing item to show plus groups of sub-items.
 */
package com.torvirix.filerunner.view.menu;

import java.util.List;

import javax.swing.JMenuItem;

public interface IMenuItem extends IMenuComponent {

    List<IMenuItemGroup> subItems();

    JMenuItem getItem();

}
