/*
 * Stores a long column: the first 500,000 rows in an array and later rows in a Bufferer created on
 * first need. Null rows are written as NULL_LONG, with their indexes kept in NULL_SET or NULLs.
 */
package com.torvirix.filerunner.view.results;

import com.torvirix.fileutils.Bufferer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public class LongColumnHandler extends AColumnHandler<Long> {

	private long[] LONG_DATA = new long[INITIAL_ARRAY_SIZE];

	private static final int MAX_IN_MEMORY_COUNT = 500_000;
	private Bufferer br;

	LongColumnHandler() {
	}

	@Override
	public Long getRowValue(final int row) {
		if (LONG_DATA == null) {
			return null;
		}
		final long i;
		// Rows from 500,000 on come from buffer position row - 500,000, read under a lock on the
		// buffer; a read exception gives null.
		if (row + 1 > MAX_IN_MEMORY_COUNT) {
			synchronized (br) {
				try {
					i = br.readLong(row - MAX_IN_MEMORY_COUNT);
				} catch (final Exception e) {
					return null;
				}
			}
		} else {
			i = LONG_DATA[row];
		}
		// A non-sentinel value is returned directly; a sentinel is null unless a real value also
		// equalled NULL_LONG, in which case the null records decide.
		if (i != NULL_LONG) {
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

	public void addRow(final long row, final boolean wasNull) {
		if (counter < MAX_IN_MEMORY_COUNT) {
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
				if (!needsNullData) {
					if (row == NULL_LONG) {
						needsNullData = true;
					}
				}
			}
		} else {
			// Use Bufferer
			if (br == null) {
				try {
					br = new Bufferer(Bufferer.BufferType.LONG, "db/internal/");
				} catch (final IOException e) {
					br = null;
					e.printStackTrace();
				}
			}
			// If the write fails, even with no buffer created, an exception is thrown and counter
			// stays unchanged.
			try {
				br.writeLong(wasNull ? NULL_LONG : row);
			} catch (final Exception ex) {
				throw new IllegalStateException("Could not buffer row " + counter, ex);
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
					if (row == NULL_LONG) {
						needsNullData = true;
					}
				}
			}
		}
		counter++;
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

	/**
	 * Prints the array entries from index 2 onward, numbering them from 0.
	 */
	void printIndexes() {
		for (int i = 2; i < LONG_DATA.length; i++) {
			System.out.println("#" + (i - 2) + ":" + LONG_DATA[i]);
		}
	}

	@Override
	public void trimToSize() {
		if (nullcounter == counter) {
			clearData();
		} else {
			// Only the first 500,000 rows are kept in the array, since later ones live in the
			// buffer.
			LONG_DATA = Arrays.copyOf(LONG_DATA, Math.min(counter, MAX_IN_MEMORY_COUNT));
			if (br != null) {
				try {
					// Unlike the int and double handlers, a failure to switch the buffer to
					// reading is rethrown as UncheckedIOException.
					br.setToReadMode();
				} catch (final IOException e) {
					throw new UncheckedIOException(e);
				}
			}
			fixNulls();
		}
	}

	@Override
	public void clearData() {
		super.clearData();
		LONG_DATA = null;
		// The buffer is closed and released; if close throws, br keeps its reference.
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
		if (LONG_DATA != null) {
			// 8 bytes per array slot; buffered rows are not counted.
			size += (long) (LONG_DATA.length * 8);
		}
		return size;
	}

}
