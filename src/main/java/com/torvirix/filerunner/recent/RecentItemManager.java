package com.torvirix.filerunner.recent;

import com.torvirix.filerunner.core.StoreItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Manages recently used items, newest first
 */
public class RecentItemManager<E, F> {

    private final List<E> items = new ArrayList<>();
    private int maxItems = -1;
    private BiFunction<E, E, Boolean> equalsFunctor;
    private ItemStorer<E, F> storer;

    public RecentItemManager(int maxItems) {
        this(maxItems, (a, b) -> a.equals(b), null);
    }
    
    public RecentItemManager(int maxItems, ItemStorer<E, F> storer) {
        this(maxItems, (a, b) -> a.equals(b), storer);
    }

    /**
     * maxItems must be above 0 and equalsFunctor non-null; storer may be null, then nothing is
     * stored and recents() returns an empty list.
     */
    public RecentItemManager(int maxItems, BiFunction<E, E, Boolean> equalsFunctor, ItemStorer<E, F> storer) {
        if (maxItems <= 0) {
            throw new IllegalArgumentException("maxItems must be > 0");
        }
        if (equalsFunctor == null) {
            throw new IllegalArgumentException("EqualsFunctor cannot be null");
        }
        this.maxItems = maxItems;
        this.equalsFunctor = equalsFunctor;
        this.storer = storer;
    }

    /**
     * Items will be set without being stored
     *
     * @param items
     */
    public void setItems(List<E> items) {
        // Items go through newItem in startup mode, so nothing is written to the storer. The last
        // input item ends up first, e.g. [a, b, c] becomes [c, b, a].
        this.items.clear();
        for (E item : items) {
            newItem(item, true);
        }
    }

    /**
     * Flag item as new
     *
     * @param item
     * @return True if the list changed
     */
    public boolean newItem(E item) {
        return newItem(item, false);
    }

    public boolean newItem(E item, boolean startup) {
        if (item == null) {
            throw new NullPointerException("Null items aren't allowed");
        }

        // Add to storer unless called at startup
        if (!startup && storer != null) {
            StoreItem<E> e = new StoreItem<>(item);
            storer.storeItems(Arrays.asList(e));
        }

        // List is empty
        if (items.size() == 0) {
            items.add(item);
            return true;

            // Same as the latest item
        } else if (equalsFunctor.apply(item, items.get(0))) {
            if (!item.equals(items.get(0))) {
                items.set(0, item);
                return true;
            } else {
                return false;
            }

            // Move to front, dropping the oldest item when full
        } else {
            // Removal uses equalsFunctor to drop an earlier copy.
            items.removeIf(e -> equalsFunctor.apply(item, e));
            // Drop the oldest when full, e.g. maxItems 3 with [c, b, a] plus d gives [d, c, b].
            if (items.size() == maxItems) {
                items.remove(items.size() - 1);
            }
            items.add(0, item);
            return true;
        }
    }

    /**
     * @return RecentItems items
     */
    public List<E> items() {
        return Collections.unmodifiableList(items);
    }

    public List<StoreItem<E>> recents() {
        if (storer != null) {
            return storer.listItems();
        }
        return Collections.EMPTY_LIST;
    }

}
