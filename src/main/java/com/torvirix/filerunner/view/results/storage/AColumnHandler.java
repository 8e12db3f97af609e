/*
 * Base for per-column row storage: subclasses append values to a growing array and read them back
 * by row index, and counter gives the row count. Primitive columns write nulls as a sentinel. Once
 * a real value equals that sentinel, needsNullData is set, and null rows are told apart through
 * NULL_SET (nulls 1 to 49,999) or the NULLs byte array (from the 50,000th), which fixNulls merges
 * or drops after loading. The static grow overloads share one growth rule, and close releases data
 * through clearData.
 */
package com.torvirix.filerunner.view.results.storage;

import com.torvirix.fileutils.IBuffer;
import com.torvirix.fileutils.MemoryStorageMode;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import microsoft.sql.DateTimeOffset;

public abstract class AColumnHandler<T> implements Closeable {
    protected static final int       INITIAL_ARRAY_SIZE = 10;
    /**
     * One flag byte per row, where 1 means null. It is grown and written only once the null count
     * reaches 50,000, and fixNulls sets it to null when it is not needed.
     */
    protected byte[]                 NULLs              = new byte[INITIAL_ARRAY_SIZE];
    /**
     * Row indexes of nulls while the null count is still below 50,000.
     */
    protected Set<Integer>           NULL_SET           = new HashSet<>();
    // Sentinel values stored in primitive arrays in place of NULL
    protected static final int       NULL_INT           = -2147483606;
    protected static final long      NULL_LONG          = -2147483606L;
    protected static final double    NULL_DOUBLE        = -2.147483606E09;
    protected static final int       MAX_ARRAY_SIZE     = Integer.MAX_VALUE - 8;
    protected       int              counter            = 0;
    protected       int              nullcounter        = 0;
    /**
     * Set when a non-null value equal to the sentinel was added; from then on the sentinel alone
     * cannot mark null, and reads must check NULL_SET or NULLs.
     */
    protected       boolean          needsNullData;
    protected       boolean          sorted             = false;
    protected       MemoryStorageMode memoryMode         = MemoryStorageMode.IN_MEMORY;

    public abstract T getRowValue(int row);
    public abstract void trimToSize();

    public abstract long getByteSize();

    public void setSorting(boolean sort) {
        this.sorted = sort;
    }

    /**
     * Below 200,000 the step is half the old size, so 10 becomes 15. From 200,000 the step is old
     * + 100,000, so 200,000 becomes 500,000.
     */
    protected static int getGrowthValue(int oldCapacity) {
        if (oldCapacity < 200000) {
            return oldCapacity >> 1;
        }

        return oldCapacity + 100000;
    }

    /**
     * Runs after loading. If no value clashed with the sentinel, both null stores are dropped,
     * since the sentinel marks nulls by itself. With 50,000 or more nulls, the early nulls from
     * NULL_SET are copied into NULLs, which is then cut to counter entries. Otherwise only
     * NULL_SET is kept.
     */
    protected void fixNulls() {
        if (!needsNullData) {
            NULLs = null;
            NULL_SET.clear();
        } else if (nullcounter >= 50000) {
            for (Integer key : NULL_SET)
                NULLs[key] = 1;
            NULL_SET.clear();
            NULLs = Arrays.copyOf(NULLs, counter);
        } else {
            NULLs = null;
        }
    }

    /**
     * arr is returned unchanged only while its length exceeds minCapacity, so a length equal to
     * minCapacity still grows: length 10 with minCapacity 10 gives 15. Sizes are compared by
     * subtracting and testing against zero, so a sum that overflowed int still falls to the later
     * checks. The other overloads follow the same steps.
     */
    public static byte[] grow(byte[] arr, int minCapacity) {
        int oldCapacity = arr.length;
        if (oldCapacity > minCapacity)
            return arr;

        int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }

        if (newCapacity - MAX_ARRAY_SIZE > 0) {
            newCapacity = hugeCapacity(minCapacity);
        }

        return Arrays.copyOf(arr, newCapacity);
    }

    public static <T> T[] grow(T[] arr, int minCapacity) {
        int oldCapacity = arr.length;
        if (oldCapacity > minCapacity)
            return arr;

        int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }

        if (newCapacity - MAX_ARRAY_SIZE > 0) {
            newCapacity = hugeCapacity(minCapacity);
        }

        return Arrays.copyOf(arr, newCapacity);
    }

    public static double[] grow(double[] arr, int minCapacity) {
        int oldCapacity = arr.length;
        if (oldCapacity > minCapacity)
            return arr;

        int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }

        if (newCapacity - MAX_ARRAY_SIZE > 0) {
            newCapacity = hugeCapacity(minCapacity);
        }

        return Arrays.copyOf(arr, newCapacity);
    }

    public static int[] grow(int[] arr, int minCapacity) {
        int oldCapacity = arr.length;
        if (oldCapacity > minCapacity)
            return arr;

        int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }

        if (newCapacity - MAX_ARRAY_SIZE > 0) {
            newCapacity = hugeCapacity(minCapacity);
        }

        return Arrays.copyOf(arr, newCapacity);
    }

    public static long[] grow(long[] arr, int minCapacity) {
        int oldCapacity = arr.length;
        if (oldCapacity > minCapacity)
            return arr;

        int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }

        if (newCapacity - MAX_ARRAY_SIZE > 0) {
            newCapacity = hugeCapacity(minCapacity);
        }

        return Arrays.copyOf(arr, newCapacity);
    }

    public static String[] grow(String[] arr, int minCapacity) {
        int oldCapacity = arr.length;
        if (oldCapacity > minCapacity)
            return arr;

        int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }

        if (newCapacity - MAX_ARRAY_SIZE > 0) {
            newCapacity = hugeCapacity(minCapacity);
        }

        return Arrays.copyOf(arr, newCapacity);
    }

    public static DateTimeOffset[] grow(DateTimeOffset[] arr, int minCapacity) {
        int oldCapacity = arr.length;
        if (oldCapacity > minCapacity)
            return arr;

        int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

        if (newCapacity - minCapacity < 0) {
            newCapacity = minCapacity;
        }

        if (newCapacity - MAX_ARRAY_SIZE > 0) {
            newCapacity = hugeCapacity(minCapacity);
        }

        return Arrays.copyOf(arr, newCapacity);
    }


    /**
     * A negative minCapacity means the requested size overflowed int, so OutOfMemoryError is
     * thrown. Above MAX_ARRAY_SIZE it returns Integer.MAX_VALUE; otherwise it returns the cap.
     */
    private static int hugeCapacity(int minCapacity) {
        if (minCapacity < 0)
            throw new OutOfMemoryError();
        return (minCapacity > MAX_ARRAY_SIZE) ? Integer.MAX_VALUE : MAX_ARRAY_SIZE;
    }

    public int getRowCount() {
        return counter;
    }

    @Override
    public void close() throws IOException {
        clearData();
    }

    /**
     * Each subclass in this document extends this to drop its value array and any buffer; after
     * that, its getRowValue returns null for every row.
     */
    protected void clearData() {
        NULLs = null;
        NULL_SET = null;
    }

    /**
     * Errors from closing are swallowed so that clearing can go on.
     */
    protected void closeBuffer(IBuffer buffer) {
        if (buffer != null) {
            try {
                buffer.close();
            } catch (IOException ex) {
            }
        }
    }

    /**
     * Changes the mode only when the current mode allows the move, and reports whether it changed;
     * synchronized so concurrent changes apply one at a time.
     */
    protected synchronized boolean setMemoryMode(MemoryStorageMode mode) {
        if (mode != null && memoryMode.canChangeTo(mode)) {
            memoryMode = mode;
            return true;
        }
        return false;
    }
}
