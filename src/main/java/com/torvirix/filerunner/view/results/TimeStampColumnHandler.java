/*
 * Stores a timestamp column as primitive longs while every non-null value is a Long, with -1
 * marking null, so a stored -1 reads back as null. The first 500000 rows stay in an array; later
 * rows are written to a Bufferer and read back by their position past that limit. The first
 * non-Long value switches the column for good to an Object array. That switch copies all earlier
 * values out of memory and out of the buffer, then closes the buffer.
 */
package com.torvirix.filerunner.view.results;

import com.torvirix.fileutils.Bufferer;

import java.io.IOException;
import java.util.Arrays;

public class TimeStampColumnHandler extends AColumnHandler<Object> {
	private long[] TIMESTAMP_LONG_DATA;
	private Object[] TIMESTAMP_OBJECT_DATA;
	private boolean timestampIsLong = true;
	private final static long NULL_VALUE = -1;
	private Bufferer br;
	/**
	 * Null until the in-memory limit is first reached, then records whether creating the buffer
	 * worked; a failure is not retried.
	 */
	private Boolean bufferer;
	private static final int MAX_IN_MEMORY_COUNT = 500000;

	TimeStampColumnHandler() {
		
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
		}
		if (TIMESTAMP_LONG_DATA == null) {
			return null;
		}

		long value;

		// Rows from index 500000 on live in the buffer at row minus 500000, so row 500003 reads
		// buffer entry 3. Reads lock the buffer and return null on any error.
		if ((row + 1) > MAX_IN_MEMORY_COUNT) {
			try {
				synchronized (br) {
					value = br.readLong(row - MAX_IN_MEMORY_COUNT);
				}
			} catch (Exception e) {
				return null;
			}
		} else {
			value = TIMESTAMP_LONG_DATA[row];
		}

		return value != NULL_VALUE ? Long.valueOf(value) : null;
	}

	@Override
	public void setSorting(boolean sort) {
		if (sorted == sort) {
			return;
		}
		sorted = sort;
		// The sort flag is passed on to the buffer when one exists.
		if (br != null) {
			br.setSortMode(this.sorted);
		}
	}

	public void addTimeRow(Object row) {

		// A null never triggers the switch; only a non-null value that isn't a Long does.
		if (row != null && timestampIsLong && !(row instanceof Long)) {
			timestampIsLong = false;

			TIMESTAMP_OBJECT_DATA = grow(TIMESTAMP_OBJECT_DATA, counter);
			if (br != null) {
				try {
					// The buffer is put into read mode before its longs are copied back; errors
					// here or on any single read are ignored.
					br.setToReadMode();
				} catch (IOException e) {
				}
			}
			for (int i = 0; i < counter; i++) {
				try {
					TIMESTAMP_OBJECT_DATA[i] = (i + 1) > MAX_IN_MEMORY_COUNT ? br.readLong(i - MAX_IN_MEMORY_COUNT)
							: TIMESTAMP_LONG_DATA[i];
				} catch (IOException e) {
				}
			}
			TIMESTAMP_LONG_DATA = null;
			closeBuffer();
		}

		if (row == null) {
			nullcounter++;
		}

		if (!timestampIsLong) {
			TIMESTAMP_OBJECT_DATA = grow(TIMESTAMP_OBJECT_DATA, counter + 1);
			TIMESTAMP_OBJECT_DATA[counter] = row;
		} else if (useBuffer()) {
			try {
				br.writeLong(row == null ? NULL_VALUE : ((Long) row).longValue());
			} catch (Exception ex) {
				// On a failed write the method returns before counter++, so the row is not
				// counted.
				return;
			}
		} else {
			TIMESTAMP_LONG_DATA = grow(TIMESTAMP_LONG_DATA, counter + 1);
			TIMESTAMP_LONG_DATA[counter] = row == null ? NULL_VALUE : ((Long) row).longValue();
		}
		counter++;
	}

	private boolean useBuffer() {
		if (bufferer == null) {
			// Buffering starts once 500000 rows are held in memory.
			if (counter >= MAX_IN_MEMORY_COUNT) {
				try {
					br = new Bufferer(Bufferer.BufferType.LONG, 10000L, "db/internal/");
					bufferer = true;
				} catch (IOException e1) {
					br = null;
					bufferer = false;
				}
			}
		}
		return Boolean.TRUE.equals(bufferer);
	}

	@Override
	public void trimToSize() {

		if (nullcounter == counter) {
			clearData();
		} else {

			if (!timestampIsLong) {
				TIMESTAMP_OBJECT_DATA = Arrays.copyOf(TIMESTAMP_OBJECT_DATA, counter);
				TIMESTAMP_LONG_DATA = null;
			} else {
				TIMESTAMP_OBJECT_DATA = null;
				// Rows past 500000 are in the buffer, so the array keeps at most that many.
				TIMESTAMP_LONG_DATA = Arrays.copyOf(TIMESTAMP_LONG_DATA, Math.min(counter, MAX_IN_MEMORY_COUNT));
			}
			if (br != null) {

				try {
					br.setToReadMode();
				} catch (IOException e) {
				}
			}

		}
	}

	@Override
	public void clearData() {
		super.clearData();
		TIMESTAMP_OBJECT_DATA = null;
		TIMESTAMP_LONG_DATA = null;
		closeBuffer();
	}

	private void closeBuffer() {
		if (br != null) {
			try {
				br.close();
				br = null;
			} catch (IOException e) {
			}
		}
	}

	@Override
	public long getByteSize() {
		long size = 0;
		if (TIMESTAMP_LONG_DATA != null) {
			size += TIMESTAMP_LONG_DATA.length * 8;
		}
		if (TIMESTAMP_OBJECT_DATA != null) {
			// Object entries are estimated at 40 bytes each; rows held in the buffer are not
			// counted.
			size += TIMESTAMP_OBJECT_DATA.length * 40;
		}

		return size;
	}
	
}
