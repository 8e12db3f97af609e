// Stand-in for the outside library com.siggemannen.core: small list and varargs helpers.
package com.siggemannen.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ListUtils {

	private ListUtils() {
	}

	/**
	 * True when value equals one of values (null equals null).
	 */
	@SafeVarargs
	public static <T> boolean in(T value, T... values) {
		if (values == null) {
			return false;
		}
		for (T v : values) {
			if (Objects.equals(value, v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first non-null element of the list, or null when there is none.
	 */
	public static <T> T firstNonNull(List<T> list) {
		if (list == null) {
			return null;
		}
		for (T t : list) {
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * The first non-null argument, or null when all are null.
	 */
	@SafeVarargs
	public static <T> T firstNonNullValue(T... values) {
		if (values == null) {
			return null;
		}
		for (T t : values) {
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/**
	 * A new list with element first and then the elements of list; list itself is left as it is.
	 */
	public static <T> List<T> insert(List<T> list, T element) {
		List<T> result = new ArrayList<>(list.size() + 1);
		result.add(element);
		result.addAll(list);
		return result;
	}

	/**
	 * A new list with the elements of list followed by elements; list itself is left as it is.
	 */
	@SafeVarargs
	public static <T> List<T> append(List<T> list, T... elements) {
		List<T> result = new ArrayList<>(list);
		for (T element : elements) {
			result.add(element);
		}
		return result;
	}

	/**
	 * Swaps the element at index with the one before it (up) or after it (down). Nothing happens at
	 * the ends of the list.
	 */
	public static <T> void moveItem(List<T> list, int index, boolean up) {
		int other = up ? index - 1 : index + 1;
		if (index < 0 || index >= list.size() || other < 0 || other >= list.size()) {
			return;
		}
		Collections.swap(list, index, other);
	}
}
