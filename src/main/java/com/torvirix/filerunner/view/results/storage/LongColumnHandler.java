/*
 * Stores a column of longs: the first 500,000 rows are kept in an array, and later rows go to a
 * file buffer created on the first row that spills. Nulls are stored as NULL_LONG, and the base
 * class's null set and flags are only consulted once a real value equals that sentinel. trimToSize
 * cuts the array to at most 500,000 entries, moves the buffer to read mode and settles the null
 * data.
 */
package com.torvirix.filerunner.view.results.storage;

import com.torvirix.fileutils.Bufferer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public class LongColumnHandler extends AColumnHandler<Long> {

    private              long[]   LONG_DATA          = new long[INITIAL_ARRAY_SIZE];
    private static final int       MAX_IN_MEMORY_COUNT = 500_000;
    private Bufferer     br;

    @Override
    public Long getRowValue(int row) {
        if (LONG_DATA == null) {
            return null;
        }
        long value;
        // Rows from 500,000 on are read from the buffer at row - 500,000, so row 750,000 reads
        // position 250,000; a failed read gives null.
        if (row + 1 > MAX_IN_MEMORY_COUNT) {
            synchronized (br) {
                try {
                    value = br.readLong(row - MAX_IN_MEMORY_COUNT);
                } catch (Exception ex) {
                    return null;
                }
            }
        } else {
            value = LONG_DATA[row];
        }
        // A sentinel means null unless needsNullData is set; in that case NULL_SET or the NULLs
        // flags decide, and a sentinel row not marked there is a real value and is returned.
        if (value != NULL_LONG) {
            return value;
        } else if (needsNullData) {
            if (NULLs == null) {
                return NULL_SET.contains(row) ? null : value;
            }
            byte nullFlag = NULLs[row];
            if (nullFlag == 1) {
                return null;
            }
            return value;
        }
        return null;
    }

    /**
     * For a null row the value argument is not stored; the sentinel is written in its place.
     */
    public void addRow(long row, boolean wasNull) {
        // Rows beyond the in-memory limit are spilled to a file buffer
        if (counter >= MAX_IN_MEMORY_COUNT) {
            if (br == null) {
                try {
                    br = new Bufferer(Bufferer.BufferType.LONG, "db/internal/");
                } catch (IOException e) {
                    br = null;
                    e.printStackTrace();
                }
            }
            // If the buffer could not be created or the write fails, this throws without counting
            // the row.
            try {
                br.writeLong(wasNull ? NULL_LONG : row);
            } catch (Exception ex) {
                throw new IllegalStateException("Could not write row " + counter + " to buffer", ex);
            }
            // Null marks work as in the array branch: nulls 1 to 49,999 go into NULL_SET, and
            // later ones set a flag in NULLs at the row index.
            if (wasNull) {
                nullcounter++;
                if (nullcounter < 50000) {
                    NULL_SET.add(counter);
                } else {
                    NULLs = grow(NULLs, counter + 1);
                    NULLs[counter] = 1;
                }
            } else if (!needsNullData && row == NULL_LONG) {
                needsNullData = true;
            }
        } else {
            LONG_DATA = grow(LONG_DATA, counter + 1);
            if (wasNull) {
                nullcounter++;
                LONG_DATA[counter] = NULL_LONG;
                if (nullcounter < 50000) {
                    NULL_SET.add(counter);
                } else {
                    NULLs = grow(NULLs, counter + 1);
                    NULLs[counter] = 1;
                }
            } else {
                LONG_DATA[counter] = row;
                if (!needsNullData && row == NULL_LONG) {
                    needsNullData = true;
                }
            }
        }
        counter++;
    }

    @Override
    public void setSorting(boolean sort) {
        if (this.sorted == sort)
            return;
        this.sorted = sort;
        if (br != null) {
            br.setSortMode(this.sorted);
        }
    }

    /**
     * Prints each array slot from index 2 on to standard output, labelled with its index minus 2.
     */
    void printIndexes() {
        for (int i = 2; i < LONG_DATA.length; i++)
            System.out.println(new StringBuilder().append("#").append(i - 2).append(":").append(LONG_DATA[i]).toString());
    }

    @Override
    public void trimToSize() {
        if (nullcounter == counter) {
            clearData();
            return;
        }
        // The array only ever holds the first 500,000 rows, so it is cut to at most that many;
        // with 600,000 rows it keeps 500,000, and the rest stay in the buffer.
        this.LONG_DATA = Arrays.copyOf(LONG_DATA, Math.min(counter, MAX_IN_MEMORY_COUNT));

        if (br != null) {
            try {
                br.setToReadMode();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // fixNulls runs last, once counter and nullcounter are final.
        fixNulls();
    }

    @Override
    public void clearData() {
        super.clearData();

        LONG_DATA = null;
        if (br != null) {
            closeBuffer(br);
            br = null;
        }
    }

    /**
     * Only the array is counted, at 8 bytes per slot; buffered rows are left out.
     */
    @Override
    public long getByteSize() {
        long size = 0;
        if (LONG_DATA != null) {
            size += LONG_DATA.length * 8L;
        }
        return size;
    }
}
