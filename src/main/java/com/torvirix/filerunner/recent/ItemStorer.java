/*
 * Declares storage for items wrapped in StoreItem, with plain and filtered listing and a reset.
 * Every default write method funnels into storeItems, while delete and update throw unless an
 * implementation overrides them.
 */
package com.torvirix.filerunner.recent;

import com.torvirix.filerunner.core.StoreItem;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public interface ItemStorer<E, F> {

    public boolean storeItems(List<StoreItem<E>> items);

    public default boolean storeItem(StoreItem<E> item) {
        return storeItems(Arrays.asList(item));
    }

    public default boolean deleteItem(StoreItem<E> item) {
        throw new UnsupportedOperationException("Delete not supported");
    }

    public default boolean store(List<E> items) {
        // Each plain item is wrapped with 0 as the second StoreItem constructor argument, and the
        // whole batch is stored in one storeItems call.
        return storeItems(items.stream().map(i -> new StoreItem<>(i, 0)).collect(Collectors.toList()));
    }

    public default void updateItem(StoreItem item) {
        throw new UnsupportedOperationException("Update not supported");
    }

    public List<StoreItem<E>> listItems();

    public List<StoreItem<E>> listItems(F filter);

    public void resetItems();
    
}
