/*
 * Stores a column of doubles: the first 1,000,000 rows sit in an array and later rows are written
 * in order to a file buffer, then read back by offset. Nulls are written as NULL_DOUBLE and
 * tracked with the base class's null set and flags. trimToSize switches the buffer to read mode
 * and settles the null data once loading is over.
 */
package com.torvirix.filerunner.view.results.storage;

import com.torvirix.fileutils.Bufferer;
import com.torvirix.fileutils.IBuffer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public class DoubleColumnHandler extends AColumnHandler<Double> {
    private          double[]       DOUBLE_DATA = new double[INITIAL_ARRAY_SIZE];
    private static final int          MAX_IN_MEMORY_COUNT = 1_000_000;
    private          IBuffer br;

    /**
     * wasNull alone decides whether a row is null; for a null row the row argument is not stored,
     * and the sentinel goes in instead.
     */
    public void addRow(double row, boolean wasNull) {
        // Rows beyond the in-memory limit are spilled to a file buffer
        if (counter >= MAX_IN_MEMORY_COUNT) {
            if (br == null) {
                try {
                    br = new Bufferer(Bufferer.BufferType.DOUBLE, "db/internal/");
                } catch (Exception e) {
                    br = null;
                    e.printStackTrace();
                }
            }
            // If the buffer could not be created or the write fails, this throws before counter
            // is incremented, so the row is not added.
            try {
                br.writeDouble(wasNull ? NULL_DOUBLE : row);
            } catch (Exception ex) {
                throw new IllegalStateException("Row could not be written to the file buffer", ex);
            }
            // Null marking is the same as in the in-memory branch; only where the value goes
            // differs.
            if (wasNull) {
                nullcounter++;
                if (nullcounter < 50000) {
                    NULL_SET.add(counter);
                } else {
                    NULLs = grow(NULLs, counter + 1);
                    NULLs[counter] = 1;
                }
            } else if (!needsNullData && row == NULL_DOUBLE) {
                // A real value equal to the sentinel makes the sentinel ambiguous, so reads must
                // then check the null set or flags.
                needsNullData = true;
            }
        } else {
            DOUBLE_DATA = grow(DOUBLE_DATA, counter + 1);
            if (wasNull) {
                nullcounter++;
                DOUBLE_DATA[counter] = NULL_DOUBLE;
                if (nullcounter < 50000) {
                    NULL_SET.add(counter);
                } else {
                    NULLs = grow(NULLs, counter + 1);
                    NULLs[counter] = 1;
                }
            } else {
                DOUBLE_DATA[counter] = row;
                if (!needsNullData && row == NULL_DOUBLE) {
                    needsNullData = true;
                }
            }
        }
        counter++;
    }

    @Override
    public Double getRowValue(int row) {
        if (DOUBLE_DATA == null) {
            return null;
        }
        double value;
        // Rows from 1,000,000 on come from the buffer at row - 1,000,000, so row 1,000,000 reads
        // position 0. Reads are synchronized on the buffer, and a failed read returns null.
        if (row + 1 > MAX_IN_MEMORY_COUNT) {
            try {
                synchronized (br) {
                    value = br.readDouble(row - MAX_IN_MEMORY_COUNT);
                }
            } catch (Exception e) {
                return null;
            }
        } else {
            value = DOUBLE_DATA[row];
        }
        // A non-sentinel value is returned as is. A sentinel means null unless needsNullData is
        // set, in which case NULL_SET, or NULLs once fixNulls kept it, decides.
        if (value != NULL_DOUBLE) {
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
     * Does nothing when the mode is unchanged, and passes the new mode on to the buffer if one
     * exists.
     */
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
        this.DOUBLE_DATA = Arrays.copyOf(DOUBLE_DATA, counter);

        // The buffer leaves write mode here, after the last row; an IOException is rethrown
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

        DOUBLE_DATA = null;
        if (br != null) {
            closeBuffer(br);
            br = null;
        }
    }

    /**
     * Only the in-memory array is counted, at 8 bytes per slot; buffered rows are left out.
     */
    @Override
    public long getByteSize() {
        long size = 0;
        if (DOUBLE_DATA != null) {
            size += DOUBLE_DATA.length * 8L;
        }
        return size;
    }
}
