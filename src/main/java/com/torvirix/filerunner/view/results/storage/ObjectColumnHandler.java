/*
 * Stores a column of any object type in a typed array, with nulls kept as plain null entries.
 */
package com.torvirix.filerunner.view.results.storage;

import java.lang.reflect.Array;
import java.util.Arrays;

public class ObjectColumnHandler<T> extends AColumnHandler<T> {

    private T[] OBJECT_DATA;

    /**
     * The array is created with the column's runtime class, so Arrays.copyOf in grow keeps that
     * element type; the cast is unchecked.
     */
    public ObjectColumnHandler(Class<T> clazz) {
        OBJECT_DATA = (T[]) Array.newInstance(clazz, INITIAL_ARRAY_SIZE);
    }

    @Override
    public T getRowValue(int row) {
        if (OBJECT_DATA == null)
            return null;
        return OBJECT_DATA[row];
    }

    /**
     * Each call grows the array when needed and counts nulls for trimToSize.
     */
    public void addRow(T row) {
        OBJECT_DATA = grow(OBJECT_DATA,
                counter + 1);
        OBJECT_DATA[counter] = row;
        counter++;
        if (row == null) {
            nullcounter++;
        }
    }

    @Override
    public void trimToSize() {
        // When every row is null the array is dropped and every read returns null; otherwise it is
        // cut to the row count.
        if (nullcounter == counter) {
            clearData();
            return;
        }
        this.OBJECT_DATA = Arrays.copyOf(OBJECT_DATA, counter);
    }

    @Override
    public void clearData() {
        super.clearData();

        OBJECT_DATA = null;
    }

    /**
     * Estimates 40 bytes per slot, and counts spare capacity until trimToSize runs.
     */
    @Override
    public long getByteSize() {
        long size = 0;
        if (OBJECT_DATA != null) {
            size += OBJECT_DATA.length * 40L;
        }
        return size;
    }
}
