/*
 * Stores a column of timestamps as primitive longs while every non-null value is a Long, and keeps
 * only the first 500000 rows in memory with later rows written to a long Bufferer. The first
 * non-Long value converts everything into an Object array, including rows read back from the
 * buffer. getRowValue picks the array or buffer by row number, and trimToSize shrinks storage and
 * switches the buffer to read mode.
 */
package com.torvirix.filerunner.view.results.storage;

import com.torvirix.fileutils.Bufferer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

public class TimeStampColumnHandler extends AColumnHandler<Object> {

	private long[] TIMESTAMP_LONG_DATA;
	private Object[] TIMESTAMP_OBJECT_DATA;
	private boolean timestampIsLong = true;
	/**
	 * Marks a null row both in the long array and in the buffer.
	 */
	private static final long NULL_VALUE = -1L;
	private Bufferer br;
	private Boolean bufferer;
	/**
	 * Rows 0 to 499999 stay in TIMESTAMP_LONG_DATA, and later rows sit in the buffer at row -
	 * 500000, so row 500123 is read from position 123.
	 */
	private final static int MAX_IN_MEMORY_COUNT = 500000;

	public TimeStampColumnHandler() {
		TIMESTAMP_OBJECT_DATA = new Object[10];
		TIMESTAMP_LONG_DATA = new long[10];
	}

	@Override
	public Object getRowValue(int row) {
		if (!timestampIsLong) {
			if (TIMESTAMP_OBJECT_DATA == null) {
				return null;
			}
			return TIMESTAMP_OBJECT_DATA[row];
		} else {
			if (TIMESTAMP_LONG_DATA == null) {
				return null;
			}
			long i;
			if (row + 1 > MAX_IN_MEMORY_COUNT && br != null) {
				try {
					synchronized (br) {
						i = br.readLong(row - MAX_IN_MEMORY_COUNT);
					}
				} catch (Exception e) {
					return null;
				}
			} else {
				i = TIMESTAMP_LONG_DATA[row];
			}
			return i != NULL_VALUE ? Long.valueOf(i) : null;
		}
	}

	@Override
	public void setSorting(boolean sort) {
		if (sorted == sort) {
			return;
		}
		sorted = sort;
		// Sort mode is passed on to the buffer only when one exists.
		if (br != null) {
			br.setSortMode(sorted);
		}
	}

	public void addTimeRow(Object row) {
		// The switch is one-way: earlier rows are copied as Long or null, with buffered ones read
		// after putting the buffer in read mode, and the buffer is closed afterwards.
		if (row != null && timestampIsLong && !(row instanceof Long)) {
			timestampIsLong = false;
			TIMESTAMP_OBJECT_DATA = grow(TIMESTAMP_OBJECT_DATA, counter);
			if (br != null) {
				try {
					br.setToReadMode();
				} catch (IOException e) {
				}
			}
			for (int i = 0; i < counter; ++i) {
				try {
					long v = i + 1 > MAX_IN_MEMORY_COUNT && br != null ? br.readLong(i - MAX_IN_MEMORY_COUNT) : TIMESTAMP_LONG_DATA[i];
					TIMESTAMP_OBJECT_DATA[i] = v != NULL_VALUE ? Long.valueOf(v) : null;
				} catch (IOException e) {
				}
			}
			TIMESTAMP_LONG_DATA = null;
			if (br != null) {
				closeBuffer(br);
			}
		}
		if (row == null) {
			nullcounter++;
		}
		if (!timestampIsLong) {
			TIMESTAMP_OBJECT_DATA = grow(TIMESTAMP_OBJECT_DATA, counter + 1);
			TIMESTAMP_OBJECT_DATA[counter] = row;
		} else {
			if (useBuffer()) {
				try {
					br.writeLong(row == null ? NULL_VALUE : (Long) row);
				} catch (Exception ex) {
					// A failed write throws without advancing counter.
					throw new IllegalStateException("Could not write row " + counter + " to buffer", ex);
				}
			} else {
				TIMESTAMP_LONG_DATA = grow(TIMESTAMP_LONG_DATA, counter + 1);
				TIMESTAMP_LONG_DATA[counter] = row == null ? NULL_VALUE : (Long) row;
			}
		}
		counter++;
	}

	private boolean useBuffer() {
		// This is checked before storing row counter, so the buffer is created when row 500000
		// arrives; if creation fails, bufferer becomes false and rows keep growing the array.
		if (bufferer == null && counter >= MAX_IN_MEMORY_COUNT) {
			try {
				br = new Bufferer(Bufferer.BufferType.LONG, 10000L, "db/internal/");
				bufferer = true;
			} catch (IOException e) {
				br = null;
				bufferer = false;
			}
		}
		return Boolean.TRUE.equals(bufferer);
	}

	@Override
	public void trimToSize() {
		if (nullcounter == counter) {
			clearData();
			return;
		}

		if (!timestampIsLong) {
			TIMESTAMP_OBJECT_DATA = Arrays.copyOf(TIMESTAMP_OBJECT_DATA, counter);
			TIMESTAMP_LONG_DATA = null;
		} else {
			TIMESTAMP_OBJECT_DATA = null;
			// With a buffer, the array keeps only the first 500000 rows, since the rest live in
			// the buffer.
			TIMESTAMP_LONG_DATA = Arrays.copyOf(TIMESTAMP_LONG_DATA, br != null ? Math.min(counter, MAX_IN_MEMORY_COUNT) : counter);
		}
		if (br != null) {
			try {
				br.setToReadMode();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	@Override
	public void clearData() {
		super.clearData();
		TIMESTAMP_OBJECT_DATA = null;
		TIMESTAMP_LONG_DATA = null;
		if (br != null) {
			closeBuffer(br);
			br = null;
		}
	}

	@Override
	public long getByteSize() {
		long size = 0;
		if (TIMESTAMP_LONG_DATA != null) {
			// Estimates 8 bytes per long slot and 40 per object slot.
			size += TIMESTAMP_LONG_DATA.length * 8;
		}
		if (TIMESTAMP_OBJECT_DATA != null) {
			size += TIMESTAMP_OBJECT_DATA.length * 40;
		}
		return size;
	}

}
