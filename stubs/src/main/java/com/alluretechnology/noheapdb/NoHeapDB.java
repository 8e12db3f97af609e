// Stand-in for the outside library NoHeapDB (com.alluretechnology.noheapdb): a set of named off-heap data stores.
package com.alluretechnology.noheapdb;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory stores only, so nothing is written under the home directory and construction cannot
 * fail.
 */
public class NoHeapDB {

	private final Map<String, DataStore> stores = new HashMap<>();

	public NoHeapDB(String homeDirectory) {
	}

	/**
	 * Creates the store; false when a store of that name already exists (it is kept as it is).
	 */
	public synchronized boolean createStore(String name, DataStore.Storage storage, int sizeInMB) {
		if (stores.containsKey(name)) {
			return false;
		}
		stores.put(name, new DataStore(sizeInMB));
		return true;
	}

	/**
	 * The store of that name, or null when none was created.
	 */
	public synchronized DataStore getStore(String name) {
		return stores.get(name);
	}
}
