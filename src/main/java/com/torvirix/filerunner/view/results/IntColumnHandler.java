/*
 * Stores an int column: up to 500,000 rows in an array and later rows in a Bufferer, with null
 * rows recorded as in the base class. Reads choose the array or the buffer by row index.
 */
package com.torvirix.filerunner.view.results;

import com.torvirix.fileutils.Bufferer;

import java.io.IOException;
import java.util.Arrays;

public class IntColumnHandler extends AColumnHandler<Integer> {

	private int[] INT_DATA = new int[INITIAL_ARRAY_SIZE];

	private static final int MAX_IN_MEMORY_COUNT = 500_000;
	private Bufferer br;
	/**
	 * Three states: null before the first buffering attempt, true once a buffer exists, and false
	 * after creation failed, in which case every row stays in INT_DATA.
	 */
	private Boolean bufferer;

	IntColumnHandler() {
	}

	/**
	 * Null rows store NULL_INT. The first 49999 nulls go into NULL_SET and later ones into NULLs.
	 * A failed buffer write throws an IllegalStateException without advancing counter.
	 */
	public void addRow(final int row, final boolean wasNull) {
		if (useBuffer()) {
			try {
				br.writeInt(wasNull ? NULL_INT : row);
			} catch (final Exception ex) {
				throw new IllegalStateException(ex);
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
		} else {
			if (!needsNullData) {
				if (row == NULL_INT) {
					needsNullData = true;
				}
			}
		}
		counter++;
	}

	private boolean useBuffer() {
		// Creation is tried once, when counter first reaches 500,000; after a failure, further
		// rows keep going into the array.
		if (bufferer == null && counter >= MAX_IN_MEMORY_COUNT) {
			try {
				br = new Bufferer(Bufferer.BufferType.INT, 10_000L, "db/internal/");
				bufferer = true;
			} catch (final IOException e) {
				br = null;
				bufferer = false;
			}
		}
		return Boolean.TRUE.equals(bufferer);
	}

	@Override
	public Integer getRowValue(final int row) {
		if (INT_DATA == null) {
			return null;
		}
		final int i;
		// The bufferer check matters, because when buffering failed, rows past 500,000 are in
		// INT_DATA. Row 500,000 maps to buffer position 0.
		if (row + 1 > MAX_IN_MEMORY_COUNT && Boolean.TRUE.equals(bufferer)) {
			try {
				synchronized (br) {
					i = br.readInt(row - MAX_IN_MEMORY_COUNT);
				}
			} catch (final Exception e) {
				return null;
			}
		} else {
			i = INT_DATA[row];
		}
		// A non-sentinel value is returned as is; a sentinel is null unless needsNullData makes
		// the null records decide.
		if (i != NULL_INT) {
			return i;
		}
		if (needsNullData) {
			if (NULLs == null) {
				return NULL_SET.contains(row) ? null : i;
			}
			final byte b = NULLs[row];
			if (b == 1) {
				return null;
			}
			return i;
		}
		return null;
	}

	@Override
	public void setSorting(final boolean sort) {
		if (sorted == sort) {
			return;
		}
		sorted = sort;
		if (br != null) {
			br.setSortMode(sorted);
		}
	}

	@Override
	public void trimToSize() {
		if (nullcounter == counter) {
			clearData();
		} else {
			// With a buffer, the array holds the first 500,000 rows. Later rows stay in the buffer,
			// which is switched to reading.
			INT_DATA = Arrays.copyOf(INT_DATA,
					Boolean.TRUE.equals(bufferer) ? Math.min(counter, MAX_IN_MEMORY_COUNT) : counter);
			if (br != null) {
				try {
					br.setToReadMode();
				} catch (final IOException e) {

				}
			}
			fixNulls();
		}
	}

	@Override
	public void clearData() {
		super.clearData();
		INT_DATA = null;
		if (br != null) {
			try {
				br.close();
				br = null;
			} catch (final IOException e) {

			}
		}
	}

	@Override
	public long getByteSize() {
		long size = 0;
		if (INT_DATA != null) {
			// Counts 4 bytes per array slot; buffered rows are not included.
			size += (long) (INT_DATA.length * 4);
		}
		return size;
	}

}
