/*
 * Stores a column of DateTimeOffset values in a growing array, where a null row is simply a null
 * element counted in nullcounter.
 */
package com.torvirix.filerunner.view.results;

import java.util.Arrays;

import microsoft.sql.DateTimeOffset;

@SuppressWarnings("resource")
public class DateTimeOffsetColumnHandler extends AColumnHandler<DateTimeOffset> {

	private DateTimeOffset[] DATETIMEOFFSET_DATA = new DateTimeOffset[INITIAL_ARRAY_SIZE];

	DateTimeOffsetColumnHandler() {
	}

	@Override
	public DateTimeOffset getRowValue(final int row) {
		if (DATETIMEOFFSET_DATA == null) {
			return null;
		}
		return DATETIMEOFFSET_DATA[row];
	}

	public void addRow(final DateTimeOffset row) {
		DATETIMEOFFSET_DATA = grow(DATETIMEOFFSET_DATA, counter + 1);
		DATETIMEOFFSET_DATA[counter] = row;
		counter++;
		if (row == null) {
			nullcounter++;
		}
	}

	@Override
	public void trimToSize() {
		// A column of only nulls, including an empty one, drops its array, after which every read
		// returns null.
		if (nullcounter == counter) {
			clearData();
		} else {
			DATETIMEOFFSET_DATA = Arrays.copyOf(DATETIMEOFFSET_DATA, counter);
		}
	}

	@Override
	public void clearData() {
		super.clearData();
		DATETIMEOFFSET_DATA = null;
	}

	@Override
	public long getByteSize() {
		long size = 0;
		if (DATETIMEOFFSET_DATA != null) {
			// Estimates 40 bytes per array slot, counting unused capacity as well.
			size += (long) (DATETIMEOFFSET_DATA.length * 40);
		}
		return size;
	}
}
