/*
 * Base for per-column row storage: subclasses append through their own addRow, which advances
 * counter and counts nulls in nullcounter, then trimToSize compacts storage once loading ends, and
 * getValue reads rows back through getRowValue. Primitive subclasses cannot hold null, so they
 * write a sentinel and record null row indexes, first in NULL_SET and past a threshold in the
 * NULLs byte array, which fixNulls merges at trim time. close and clearData discard the stored
 * data.
 */
package com.torvirix.filerunner.view.results;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import microsoft.sql.DateTimeOffset;

public abstract class AColumnHandler<T> implements Closeable {

	protected static final int INITIAL_ARRAY_SIZE = 10;

	/**
	 * One byte per row, 1 marking a null row; subclasses write it only once nullcounter reaches
	 * 50,000, and fixNulls or clearData may set it to null.
	 */
	protected byte[] NULLs = new byte[INITIAL_ARRAY_SIZE];
	protected final Set<Integer> NULL_SET = new HashSet<>();
	/**
	 * Sentinel written in place of a null primitive; a real value equal to it sets needsNullData,
	 * after which reads must consult the null records to tell the two apart.
	 */
	protected static final int NULL_INT = -2147483606;
	protected static final long NULL_LONG = -2147483606L;
	protected static final double NULL_DOUBLE = -2147483606D;
	protected static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

	protected int counter = 0;
	protected int nullcounter = 0;
	protected boolean needsNullData;
	protected boolean sorted = false;

	public T getValue(final int row) {
		return getRowValue(row);
	}

	public abstract T getRowValue(final int row);

	public void setSorting(final boolean sort) {
		sorted = sort;
	}

	/**
	 * Half the old capacity below 200,000, otherwise the old capacity plus 100,000: for 10 the
	 * step is 5 (new size 15), for 200,000 it is 300,000 (new size 500,000).
	 */
	protected static int getGrowthValue(final int oldCapacity) {
		return (oldCapacity < 200000) ? oldCapacity >> 1 : oldCapacity + 100000;
	}

	/**
	 * Returns arr itself only while its length is strictly greater than minCapacity, so a length
	 * of 10 with minCapacity 10 still grows to 15. The result holds at least minCapacity elements,
	 * is clamped near the array size limit by hugeCapacity, and keeps the existing elements.
	 */
	public static byte[] grow(final byte[] arr, final int minCapacity) {
		final int oldCapacity = arr.length;
		if (oldCapacity > minCapacity) {
			return arr;
		}

		int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

		if (newCapacity - minCapacity < 0) {
			newCapacity = minCapacity;
		}

		if (newCapacity - MAX_ARRAY_SIZE > 0) {
			newCapacity = hugeCapacity(minCapacity);
		}

		return Arrays.copyOf(arr, newCapacity);
	}

	public abstract void trimToSize();

	/**
	 * If no real value ever matched the sentinel, a sentinel alone means null, so NULLs is
	 * dropped. Otherwise, from 50,000 nulls on, indexes held in NULL_SET are copied into NULLs and
	 * the array is cut or padded to counter entries; below that count, NULL_SET alone remains.
	 */
	protected void fixNulls() {
		if (!needsNullData) {
			NULLs = null;
		} else {
			if (nullcounter >= 50000) {
				for (final Integer key : NULL_SET) {
					NULLs[key] = 1;
				}
				NULL_SET.clear();
				NULLs = Arrays.copyOf(NULLs, counter);
			} else {
				NULLs = null;
			}
		}
	}

	/**
	 * Same growth rule as the byte overload; Arrays.copyOf keeps the runtime component type of
	 * arr.
	 */
	public static <T> T[] grow(final T[] arr, final int minCapacity) {
		final int oldCapacity = arr.length;
		if (oldCapacity > minCapacity) {
			return arr;
		}

		int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

		if (newCapacity - minCapacity < 0) {
			newCapacity = minCapacity;
		}

		if (newCapacity - MAX_ARRAY_SIZE > 0) {
			newCapacity = hugeCapacity(minCapacity);
		}

		return Arrays.copyOf(arr, newCapacity);
	}

	public static double[] grow(final double[] arr, final int minCapacity) {
		final int oldCapacity = arr.length;
		if (oldCapacity > minCapacity) {
			return arr;
		}

		int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

		if (newCapacity - minCapacity < 0) {
			newCapacity = minCapacity;
		}

		if (newCapacity - MAX_ARRAY_SIZE > 0) {
			newCapacity = hugeCapacity(minCapacity);
		}

		return Arrays.copyOf(arr, newCapacity);
	}

	public static int[] grow(final int[] arr, final int minCapacity) {
		final int oldCapacity = arr.length;
		if (oldCapacity > minCapacity) {
			return arr;
		}

		int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

		if (newCapacity - minCapacity < 0) {
			newCapacity = minCapacity;
		}

		if (newCapacity - MAX_ARRAY_SIZE > 0) {
			newCapacity = hugeCapacity(minCapacity);
		}

		return Arrays.copyOf(arr, newCapacity);
	}

	public static long[] grow(final long[] arr, final int minCapacity) {
		final int oldCapacity = arr.length;
		if (oldCapacity > minCapacity) {
			return arr;
		}

		int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

		if (newCapacity - minCapacity < 0) {
			newCapacity = minCapacity;
		}

		if (newCapacity - MAX_ARRAY_SIZE > 0) {
			newCapacity = hugeCapacity(minCapacity);
		}

		return Arrays.copyOf(arr, newCapacity);
	}

	public static String[] grow(final String[] arr, final int minCapacity) {
		final int oldCapacity = arr.length;
		if (oldCapacity > minCapacity) {
			return arr;
		}

		int newCapacity = oldCapacity + getGrowthValue(oldCapacity);

		if (newCapacity - minCapacity < 0) {
			newCapacity = minCapacity;
		}

		if (newCapacity - MAX_ARRAY_SIZE > 0) {
			newCapacity = hugeCapacity(minCapacity);
		}

		return Arrays.copyOf(arr, newCapacity);
	}

	public static DateTimeOffset[] grow(final DateTimeOffset[] arr, final int minCapacity) {
		final int oldCapacity = arr.length;
		if (oldCapacity > minCapacity) {
			return arr;
		}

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
	 * Returns Integer.MAX_VALUE when minCapacity exceeds MAX_ARRAY_SIZE, otherwise MAX_ARRAY_SIZE
	 * itself.
	 */
	protected static int hugeCapacity(final int minCapacity) {
		if (minCapacity < 0)
		// overflow
		{
			throw new OutOfMemoryError();
		}
		return (minCapacity > MAX_ARRAY_SIZE) ? Integer.MAX_VALUE : MAX_ARRAY_SIZE;
	}

	public int getRowCount() {
		return counter;
	}

	@Override
	public void close() throws IOException {
		clearData();
	}

	public void clearData() {
		NULLs = null;
		NULL_SET.clear();
	}

	/**
	 * Get the memory size used for the object
	 * 
	 * @return size in bytes
	 */
	public abstract long getByteSize();
}
