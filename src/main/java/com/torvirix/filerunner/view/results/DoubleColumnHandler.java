/*
 * Stores a double column: the first 1,000,000 rows live in an array and later rows go to a
 * Bufferer created on first need. Null rows are stored as NULL_DOUBLE, with their indexes recorded
 * to tell them apart from real values.
 */
package com.torvirix.filerunner.view.results;

import com.torvirix.fileutils.Bufferer;
import com.torvirix.fileutils.IBuffer;

import java.io.IOException;
import java.util.Arrays;

public class DoubleColumnHandler extends AColumnHandler<Double> {

	private double[] DOUBLE_DATA = new double[INITIAL_ARRAY_SIZE];

	/**
	 * Rows below this index stay in DOUBLE_DATA; a row r at or above it sits at buffer position r
	 * - 1,000,000.
	 */
	private static final int MAX_IN_MEMORY_COUNT = 1_000_000;
	private IBuffer br;

	DoubleColumnHandler() {
	}

	public void addRow(final double row, final boolean wasNull) {
		if (counter < MAX_IN_MEMORY_COUNT) {
			DOUBLE_DATA = grow(DOUBLE_DATA, counter + 1);
			if (wasNull) {
				nullcounter++;
				DOUBLE_DATA[counter] = NULL_DOUBLE;
				// After the increment, nulls 1 to 49,999 go into NULL_SET; from the 50,000th on,
				// NULLs is grown and marked directly.
				if (nullcounter < 50000) {
					NULL_SET.add(counter);
				} else {
					NULLs = grow(NULLs, counter + 1);
					NULLs[counter] = 1;
				}
			} else {
				DOUBLE_DATA[counter] = row;
				if (!needsNullData) {
					if (row == NULL_DOUBLE) {
						needsNullData = true;
					}
				}
			}
		} else {
			// Use Bufferer
			if (br == null) {
				try {
					br = new Bufferer(Bufferer.BufferType.DOUBLE, "db/internal/");
				} catch (final Exception e) {
					br = null;
					e.printStackTrace();
				}
			}
			// If the write fails, even with no buffer created, an IllegalStateException is thrown
			// instead of recording the row.
			try {
				br.writeDouble(wasNull ? NULL_DOUBLE : row);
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
					if (row == NULL_DOUBLE) {
						needsNullData = true;
					}
				}
			}
		}
		counter++;
	}

	@Override
	public Double getRowValue(final int row) {
		if (DOUBLE_DATA == null) {
			return null;
		}
		final double i;
		// Row 1,000,000 is read from buffer position 0; any exception during the read yields null.
		if (row + 1 > MAX_IN_MEMORY_COUNT) {
			try {
				synchronized (br) {
					i = br.readDouble(row - MAX_IN_MEMORY_COUNT);
				}
			} catch (final Exception e) {
				return null;
			}
		} else {
			i = DOUBLE_DATA[row];
		}
		// A value other than the sentinel is never null. A sentinel is null outright unless a real
		// value also matched it, in which case the null records decide.
		if (i != NULL_DOUBLE) {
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
		// The sort mode reaches the buffer only when one exists; an unchanged mode returns early.
		if (br != null) {
			br.setSortMode(sorted);
		}
	}

	@Override
	public void trimToSize() {
		if (nullcounter == counter) {
			clearData();
		} else {
			DOUBLE_DATA = Arrays.copyOf(DOUBLE_DATA, counter);
			if (br != null) {
				try {
					// Once all rows are appended, the buffer is switched to reading; an
					// IOException here is ignored.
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
		DOUBLE_DATA = null;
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
		if (DOUBLE_DATA != null) {
			// Counts 8 bytes per array slot; buffered rows are not included.
			size += (long) (DOUBLE_DATA.length * 8);
		}
		return size;
	}

}
