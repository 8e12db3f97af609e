/*
 * Supplies the Help menu: tab-listing commands in two groups, followed by an About entry that
 * opens AboutDialog over the main frame. Unlike FileMenu, each get() call builds a brand-new Menu
 * with new Swing items, and nothing here registers for changes.
 */
package com.torvirix.filerunner.view.menu;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.MenuAction;
import com.torvirix.filerunner.commands.DisplayRemovedTabsAction;
import com.torvirix.filerunner.commands.TabCommands;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.editors.AboutDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

@Singleton
public class HelpMenu implements Provider<IMenu> {

    private final JFrame mainFrame;
    private final TabCommands.DisplayTabsAction displayTabs;
    private final TabCommands.DisplayFrozenTabsAction frozenTabs;
    private final DisplayRemovedTabsAction removedTabs;

    @Inject
    HelpMenu(@Named("mainFrame") JFrame mainFrame, TabCommands.DisplayTabsAction displayTabs, TabCommands.DisplayFrozenTabsAction frozenTabs, DisplayRemovedTabsAction removedTabs) {
        this.mainFrame = mainFrame;
        this.displayTabs = displayTabs;
        this.frozenTabs = frozenTabs;
        this.removedTabs = removedTabs;
    }

    @Override
    public IMenu get() {
        // Both groups use sort group -1 and About uses 0; Menu.getComponents keeps equal-sort
        // groups in insertion order, so the result is Show tabs, then Frozen and Removed tabs,
        // then About, with MenuBuilder placing separators between them.
        IMenu help = new Menu(MenuType.HELP);
        IMenuItem newFileItem = new MenuItem(new MenuAction("Show tabs", IconUtils.getSmallIcon("showtabs.png"), KeyEvent.VK_N, ConfigHandler.<TabCommands.DisplayTabsAction>getForCommand(displayTabs, null), (ActionListener) displayTabs));
        IMenuItem frozenTabsItem = new MenuItem(new MenuAction("Frozen tabs", IconUtils.getSmallIcon("freezetabs.png"), KeyEvent.VK_F, ConfigHandler.<TabCommands.DisplayFrozenTabsAction>getForCommand(frozenTabs, null), (ActionListener) frozenTabs));
        IMenuItem removedTabsItem = new MenuItem(new MenuAction("Removed tabs", IconUtils.getSmallIcon("deletetabs.png"), KeyEvent.VK_R, ConfigHandler.<DisplayRemovedTabsAction>getForCommand(removedTabs, null), (ActionListener) removedTabs));

        help.addItemGroup(new MenuItemGroup(Arrays.asList(newFileItem)), -1);
        help.addItemGroup(new MenuItemGroup(Arrays.asList(frozenTabsItem, removedTabsItem)), -1);

        // Built as a plain AbstractAction, so unlike the entries above it gets no settings looked
        // up through ConfigHandler.
        JMenuItem aboutItem = new JMenuItem(new AbstractAction("About", IconUtils.getSmallIcon("help.png")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A new dialog is created on every click and centred relative to the main frame
                // before it is shown.
                AboutDialog ad = new AboutDialog(mainFrame, true);
                ad.centerOnCorrectScreen(mainFrame);
                ad.setVisible(true);
            }
        });

        help.addItem(new MenuItem(aboutItem), 0);
        return help;
    }

}
