/*
 * Turns the set of IMenu objects into the main frame's JMenuBar and rebuilds it whenever one of
 * them reports a change. Menus are sorted by MenuType and each becomes a JMenu. Its components are
 * walked recursively, with separators placed around groups and hidden items turned into root-pane
 * key bindings. Menus are stored and listened to only on the first regeneration; later rebuilds
 * reuse that list.
 */
package com.torvirix.filerunner.view.menu;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class MenuBuilder implements IMenu.ChangeListener, IMenuRebuilder {

    private final JMenuBar mb;
    private final List<IMenu> menus = new ArrayList<>();
    private final JFrame mainFrame;

    @Inject
    public MenuBuilder(@Named("mainFrame") JFrame mainFrame, Set<IMenu> menus) {
        this.mainFrame = mainFrame;
        mb = new JMenuBar();
        // Passing init=true only here records the menus and subscribes to them once, so later
        // regenerations add no duplicate listeners.
        regenerate(menus, true);
        mainFrame.setJMenuBar(mb);
    }

    private void regenerate(Collection<IMenu> menuSet, boolean init) {
        mb.removeAll();
        // Bindings left by hidden items of the previous build are removed first, so an item that
        // has become visible loses its hidden shortcut.
        clearCustomActions();
        for (IMenu menu : menuSet.stream().sorted(Comparator.comparing(k -> k.getType())).collect(Collectors.toList())) {
            mb.add(buildFromMenu(menu));
            if (init) {
                menus.add(menu);
                menu.addChangeListener(this);
            }
        }
        mainFrame.setJMenuBar(mb);
        mb.revalidate();
    }

    private void clearCustomActions() {
        InputMap im = mainFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = mainFrame.getRootPane().getActionMap();
        KeyStroke[] keys = im.keys();
        if (keys == null) {
            return;
        }
        for (int i = keys.length - 1; i >= 0; i--) {
            KeyStroke key = keys[i];
            Object o = im.get(key);
            // Only bindings made by addAction carry the #hidden prefix; other root-pane bindings
            // stay in place.
            if (o != null && o instanceof String && ((String) o).startsWith("#hidden")) {
                am.put(o, null);
                im.put(key, null);
            }
        }
    }

    // Keeps the accelerator of an invisible menu item working through the root pane
    private void addAction(Action a) {
        KeyStroke keyStroke = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
        if (keyStroke == null) {
            return;
        }
        InputMap im = mainFrame.getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = mainFrame.getRootPane().getActionMap();

        // The binding key is #hidden plus the action name, so two hidden actions with the same
        // name share one key and the later one wins.
        im.put(keyStroke, "#hidden" + a.getValue(Action.NAME));
        am.put("#hidden" + a.getValue(Action.NAME), a);
    }

    private JMenu buildFromMenu(IMenu menu) {
        JMenu jm = new JMenu(menu.getType().getCaption());
        // cnt counts the visible items added at this level; prevIsAGroup tells the next component
        // that a group has just ended and a separator is due.
        AtomicInteger cnt = new AtomicInteger(0);
        AtomicBoolean prevIsAGroup = new AtomicBoolean(false);
        for (IMenuComponent comp : menu.getComponents()) {
            buildFromComponent(jm, comp, prevIsAGroup, cnt);
        }
        return jm;
    }

    private void buildFromComponent(JMenu jm, IMenuComponent component, AtomicBoolean prevIsAGroup, AtomicInteger cnt) {

        boolean previousWasGroup = prevIsAGroup.get();
        if (previousWasGroup) {
            // A separator after a finished group is added only when something visible comes before
            // it, so a menu never starts with one.
            if (cnt.get() != 0) {
                jm.addSeparator();
            }
            prevIsAGroup.set(false);
        }

        if (component instanceof IMenuItem) {
            IMenuItem comp = (IMenuItem) component;

            JMenuItem jMenuItem = comp.getItem();

            // A hidden item is not shown, but its accelerator stays active through a root-pane
            // binding.
            if (!jMenuItem.isVisible()) {
                addAction(jMenuItem.getAction());
                return;
            }

            // The same JMenuItem objects are re-added on every rebuild; Swing's add moves a
            // component out of its previous parent.
            jm.add(jMenuItem);
            cnt.addAndGet(1);
            AtomicInteger count = new AtomicInteger(0);
            AtomicBoolean prev = new AtomicBoolean(false);
            if (comp.subItems().size() > 0) {
                JMenu item = (JMenu) jMenuItem;
                // Old children are removed before refilling; the submenu gets its own counter and
                // group flag.
                item.removeAll();
                for (IMenuItemGroup group : comp.subItems()) {
                    buildFromComponent(item, group, prev, count);
                }
            }

        } else {

            IMenuItemGroup comp = (IMenuItemGroup) component;

            // Adds a separator before a group that follows a visible item; when the previous
            // component was a group, the separator was already added above.
            if (!previousWasGroup && cnt.get() > 0) {
                jm.addSeparator();
            }

            for (IMenuItem itemz : comp.getContents()) {
                buildFromComponent(jm, itemz, prevIsAGroup, cnt);
            }

            prevIsAGroup.set(true);
        }

    }

    @Override
    public void changed(IMenu menu) {
        mb.removeAll();
        // Rebuilds the whole bar from all stored menus, not only the one that changed.
        regenerate(menus, false);
        mb.revalidate();
    }

    @Override
    public void rebuild() {
        regenerate(menus, false);
    }

}
