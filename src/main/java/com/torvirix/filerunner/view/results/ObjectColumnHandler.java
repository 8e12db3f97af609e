/*
 * Stores a column of any object type in an array created for the given class, where a null row is
 * a null element counted in nullcounter.
 */
package com.torvirix.filerunner.view.results;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ObjectColumnHandler<T> extends AColumnHandler<T> {

	private T[] OBJECT_DATA;

	@SuppressWarnings("unchecked")
	public ObjectColumnHandler(final Class<T> clazz) {
		// Array.newInstance gives a real array of clazz, so Arrays.copyOf in grow and trimToSize
		// keeps that component type.
		OBJECT_DATA = (T[]) Array.newInstance(clazz, INITIAL_ARRAY_SIZE);
	}

	@Override
	public T getRowValue(final int row) {
		if (OBJECT_DATA == null) {
			return null;
		}
		return OBJECT_DATA[row];
	}

	public void addRow(final T row) {
		OBJECT_DATA = grow(OBJECT_DATA, counter + 1);
		OBJECT_DATA[counter] = row;
		counter++;
		if (row == null) {
			nullcounter++;
		}
	}

	@Override
	public void trimToSize() {
		if (nullcounter == counter) {
			clearData();
		} else {
			OBJECT_DATA = Arrays.copyOf(OBJECT_DATA, counter);
		}
	}

	@Override
	public void clearData() {
		super.clearData();
		OBJECT_DATA = null;
	}

	@Override
	public long getByteSize() {
		long size = 0;
		if (OBJECT_DATA != null) {
			// Estimates 40 bytes per slot, unused capacity included.
			size += (long) (OBJECT_DATA.length * 40);
		}
		return size;
	}
}
