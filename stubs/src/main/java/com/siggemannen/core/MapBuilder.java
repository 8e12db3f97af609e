// Stand-in for the outside library com.siggemannen.core: a fluent builder of insertion-ordered maps.
package com.siggemannen.core;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder<K, V> {

	private final Map<K, V> map = new LinkedHashMap<>();

	public MapBuilder() {
	}

	public MapBuilder(K key, V value) {
		map.put(key, value);
	}

	public MapBuilder<K, V> append(K key, V value) {
		map.put(key, value);
		return this;
	}

	/**
	 * Adds the entry only when value is not null.
	 */
	public MapBuilder<K, V> appendIfNotNull(K key, V value) {
		if (value != null) {
			map.put(key, value);
		}
		return this;
	}

	/**
	 * Adds key with the value Boolean.TRUE, only when value is true.
	 */
	@SuppressWarnings("unchecked")
	public MapBuilder<K, V> appendIfTrue(K key, boolean value) {
		if (value) {
			map.put(key, (V) Boolean.TRUE);
		}
		return this;
	}

	public int size() {
		return map.size();
	}

	/**
	 * A new map with the entries so far, in the order they were added. The builder can go on and be
	 * built again.
	 */
	public Map<K, V> build() {
		return new LinkedHashMap<>(map);
	}
}
