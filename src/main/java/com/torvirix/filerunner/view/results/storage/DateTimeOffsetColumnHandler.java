/*
 * Stores a column of DateTimeOffset values in a plain array, with nulls kept as null entries, so
 * no sentinel or null flags are needed.
 */
package com.torvirix.filerunner.view.results.storage;

import java.util.Arrays;

import microsoft.sql.DateTimeOffset;

public class DateTimeOffsetColumnHandler extends AColumnHandler<DateTimeOffset> {
    private DateTimeOffset[] DATETIMEOFFSET_DATA = new DateTimeOffset[INITIAL_ARRAY_SIZE];

    @Override
    public DateTimeOffset getRowValue(int row) {
        if (DATETIMEOFFSET_DATA == null)
            return null;
        return DATETIMEOFFSET_DATA[row];
    }

    /**
     * Grows the array when needed; nullcounter is only read by trimToSize.
     */
    public void addRow(DateTimeOffset row) {
        DATETIMEOFFSET_DATA = grow(DATETIMEOFFSET_DATA,
                counter + 1);
        DATETIMEOFFSET_DATA[counter] = row;
        counter++;
        if (row == null) {
            nullcounter++;
        }
    }

    /**
     * If every row was null, the data is dropped and getRowValue then returns null for each row;
     * otherwise the array is cut to the row count.
     */
    @Override
    public void trimToSize() {
        if (nullcounter == counter) {
            clearData();
            return;
        }
        this.DATETIMEOFFSET_DATA = Arrays.copyOf(DATETIMEOFFSET_DATA, counter);
    }

    @Override
    public void clearData() {
        super.clearData();

        DATETIMEOFFSET_DATA = null;
    }

    @Override
    public long getByteSize() {
        long size = 0;
        if (DATETIMEOFFSET_DATA != null) {
            // Estimates 40 bytes per slot, and counts spare capacity until trimToSize runs.
            size += DATETIMEOFFSET_DATA.length * 40L;
        }
        return size;
    }
}
