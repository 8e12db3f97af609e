/*
 * Stores a column of ints: rows go into an array until inMemoryCount (500,000) rows exist, and
 * after that into a file buffer created the first time it is needed. If that buffer cannot be
 * created, rows keep growing the array instead. Nulls are written as NULL_INT and tracked through
 * the base class's null set and flags, which trimToSize settles after loading.
 */
package com.torvirix.filerunner.view.results.storage;

import com.torvirix.fileutils.Bufferer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public class IntColumnHandler extends AColumnHandler<Integer> {

    private       int[]                   INT_DATA = new int[INITIAL_ARRAY_SIZE];
    private static final int     DEFAULT_MAX_IN_MEMORY_COUNT = 500_000;
    private       Bufferer      br;
    /**
     * null means no buffer has been tried yet, true means one was made, and false means creation
     * failed, so useBuffer tries only once.
     */
    private       Boolean                 bufferer;
    /**
     * Row count at which spilling starts; nothing shown changes it from the default.
     */
    private       int                     inMemoryCount = DEFAULT_MAX_IN_MEMORY_COUNT;

    public IntColumnHandler() {

    }

    /**
     * The null bookkeeping after the branch is shared by both storage paths, since it depends only
     * on wasNull and counter.
     */
    public void addRow(int row, boolean wasNull) {
        if (useBuffer()) {
            // A failed buffer write throws before counter is incremented, so the row is not
            // added.
            try {
                br.writeInt(wasNull ? NULL_INT : row);
            } catch (Exception ex) {
                throw new IllegalStateException("Could not write row " + counter + " to buffer", ex);
            }
        } else {
            INT_DATA = grow(INT_DATA, counter + 1);
            INT_DATA[counter] = wasNull ? NULL_INT : row;
        }
        if (wasNull) {
            nullcounter++;
            if (nullcounter < 50000) {
                NULL_SET.add(counter);
            } else {
                NULLs = grow(NULLs, counter + 1);
                NULLs[counter] = 1;
            }
        } else if (!needsNullData && row == NULL_INT) {
            // A real value equal to NULL_INT makes the sentinel ambiguous, so reads must then
            // check the null set or flags.
            needsNullData = true;
        }
        counter++;
    }

    // Creates the file buffer once the in-memory limit is reached
    private boolean  useBuffer() {
        if (bufferer == null && counter >= inMemoryCount) {
            try {
                br = new Bufferer(Bufferer.BufferType.INT, 10_000L, "db/internal/");
                bufferer = true;
            } catch (IOException e) {
                // After a failed creation the handler stays in memory for good, and the array
                // keeps growing past inMemoryCount.
                br = null;
                bufferer = false;
            }
        }
        // Boolean.TRUE.equals treats the untried null state as false.
        return Boolean.TRUE.equals(bufferer);
    }

    @Override
    public Integer getRowValue(int row) {
        if (INT_DATA == null) {
            return null;
        }
        int value;
        // When a buffer exists, rows from index inMemoryCount on are read from it at row - inMemoryCount; for
        // example, row 500,000 reads position 0.
        if (br != null && row + 1 > inMemoryCount) {
            try {
                synchronized (br) {
                    value = br.readInt(row - inMemoryCount);
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            value = INT_DATA[row];
        }
        // A sentinel means null unless needsNullData is set; in that case a sentinel row not
        // marked in NULL_SET or NULLs is a real value and is returned.
        if (value != NULL_INT) {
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

    @Override
    public void setSorting(boolean sort) {
        if (this.sorted == sort)
            return;
        this.sorted = sort;
        if (br != null) {
            br.setSortMode(this.sorted);
        }
    }

    @Override
    public void trimToSize() {
        if (nullcounter == counter) {
            clearData();
            return;
        }
        // With a buffer, only rows below inMemoryCount are in the array; with 600,000 rows it is cut to 500,000
        // entries.
        this.INT_DATA = Arrays.copyOf(INT_DATA, br != null ? Math.min(counter, inMemoryCount) : counter);


        // The buffer leaves write mode only here, after the last row; an IOException is rethrown
        // unchecked.
        if (br != null) {
            try {
                br.setToReadMode();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        fixNulls();
    }

    @Override
    public void clearData() {
        super.clearData();

        INT_DATA = null;
        if (br != null) {
            closeBuffer(br);
            br = null;
        }
    }

    /**
     * Only the array is counted, at 4 bytes per slot; buffered rows are left out.
     */
    @Override
    public long getByteSize() {
        long size = 0;
        if (INT_DATA != null) {
            size += INT_DATA.length * 4L;
        }
        return size;
    }
}
