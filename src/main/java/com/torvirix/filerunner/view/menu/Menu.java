/*
 * Stores a menu's items and groups, each tagged with a sort group, and produces their display
 * order on demand. Items and groups live in separate lists, while componentList records the
 * insertion order of items and breaks ties in getComponents. Listeners are called only when
 * triggerReload runs; adding, replacing or clearing entries notifies no one.
 */
package com.torvirix.filerunner.view.menu;

import com.siggemannen.core.Tuple;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Menu implements IMenu {

    private final List<Tuple<Integer, IMenuItem>> items = new ArrayList();
    private final List<Tuple<Integer, IMenuItemGroup>> itemGroups = new ArrayList();
    /**
     * Insertion order of items, used to break ties; addItemGroup never adds to it.
     */
    private final List<IMenuComponent> componentList = new ArrayList();

    private final MenuType type;
    private final List<IMenu.ChangeListener> listeners = new ArrayList();

    public Menu(MenuType type) {
        this.type = type;
    }

    @Override
    public void addItem(IMenuItem item, int sortGroup) {
        items.add(Tuple.of(sortGroup, item));
        componentList.add(item);
    }

    @Override
    public void addItemGroup(IMenuItemGroup itemGroup, int sortGroup) {
        itemGroups.add(Tuple.of(sortGroup, itemGroup));
    }

    @Override
    public void replaceItem(IMenuItem oldItem, IMenuItem newItem) {

        // Walks backwards so that removing index i leaves the indices still to visit valid; every
        // entry equal to oldItem is replaced, or removed when newItem is null, and a replacement
        // keeps the old sort group.
        for (int i = items.size() - 1; i >= 0; i--) {
            Tuple<Integer, IMenuItem> item = items.get(i);
            if (item.second().equals(oldItem)) {
                if (newItem == null) {
                    items.remove(i);
                    componentList.remove(oldItem);
                } else {
                    // Replacing in place keeps the old item's position for tie-breaking.
                    int index = componentList.indexOf(oldItem);
                    if (index >= 0) {
                        componentList.set(index, newItem);
                    }
                    items.set(i, Tuple.of(item.first(), newItem));
                }
            }
        }
    }

    @Override
    public void replaceItem(IMenuItemGroup oldItem, IMenuItemGroup newItem) {
        for (int i = itemGroups.size() - 1; i >= 0; i--) {
            Tuple<Integer, IMenuItemGroup> item = itemGroups.get(i);
            if (item.second().equals(oldItem)) {
                if (newItem == null) {
                    itemGroups.remove(i);
                    componentList.remove(oldItem);
                } else {
                    int index = componentList.indexOf(oldItem);
                    if (index >= 0) {
                        componentList.set(index, newItem);
                    }
                    itemGroups.set(i, Tuple.of(item.first(), newItem));
                }

            }
        }
    }

    @Override
    public MenuType getType() {
        return type;
    }

    @Override
    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void clear() {
        items.clear();
        itemGroups.clear();
        componentList.clear();
    }

    @Override
    public List<IMenuComponent> getComponents() {
        Stream<Tuple<Integer, IMenuComponent>> concat = Stream.concat(
                items.stream().map(t -> Tuple.<Integer, IMenuComponent>of(t.first(), t.second())),
                itemGroups.stream().map(t -> Tuple.<Integer, IMenuComponent>of(t.first(), t.second())));

        // Sorted by sort group, then by insertion order
        Comparator<Tuple<Integer, IMenuComponent>> comparing = Comparator.comparing(Tuple::first);
        // Groups are absent from componentList, so their tie-break index is -1 and they come
        // before items of the same sort group; Stream.sorted is stable, so groups with equal sort
        // groups keep insertion order. Example: groups at -1 and -1 and an item at 0 come out as
        // both groups, then the item.
        return concat.sorted(comparing.thenComparing(l -> componentList.indexOf(l.second()))).map(l -> l.second()).collect(Collectors.toList());
    }

    @Override
    public void triggerReload() {
        // Listeners run synchronously, in the order they were registered.
        listeners.forEach(l -> l.changed(this));
    }

    @Override
    public String toString() {
        return type.toString() + "@" + hashCode();
    }

}
