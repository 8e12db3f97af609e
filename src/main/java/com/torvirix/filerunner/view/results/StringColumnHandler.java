/*
 * Stores a column of strings compactly. Each row's text goes as UTF-8 into one shared byte array,
 * and two parallel arrays keep, per row, a byte offset and a one-byte kind code. Row i lives at
 * slot i+2, so slots 0 and 1 act as sentinels for the neighbour lookups. addRow picks the encoding
 * for each value, getRowValue rebuilds the string from neighbouring offsets, and trimToSize
 * shrinks the arrays once loading ends.
 */
package com.torvirix.filerunner.view.results;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public class StringColumnHandler extends AColumnHandler<String> {
	/**
	 * Maps strings of 3 to 29 characters to the row that first stored their bytes, so later rows
	 * can store that row number instead of the text.
	 */
	private final transient Map<String, Integer> stringMap = new WeakHashMap<>();
	private byte[] BYTE_STRING_DATA;
	/**
	 * Kind code per slot: 0 null, 1 empty, 2 repeat of literal bytes, 3 literal bytes, 4 four-byte
	 * row reference, 5 repeat of a reference.
	 */
	private byte[] EXTENDED_DATA;

	/**
	 * Per slot, the byte offset used to find the row's bytes; for literal and reference rows it is
	 * the end offset, and the start is the previous slot's value.
	 */
	private int[] INDEX_DATA;
	/**
	 * Next free position in BYTE_STRING_DATA; it starts at 2 because of the two sentinel bytes.
	 */
	private int offset = 0;
	private long cachehits = 0;
	private String previousString = null;
	/**
	 * Tells a repeat whether the run it continues points at a reference (kind 5) or at literal
	 * bytes (kind 2).
	 */
	private boolean lastStringWasCache;
	private boolean lastRepeatWasCache;

	StringColumnHandler() {
		super();
		BYTE_STRING_DATA = new byte[12];
		INDEX_DATA = new int[12];
		EXTENDED_DATA = new byte[12];
		INDEX_DATA[0] = 2;
		INDEX_DATA[1] = 2;
		BYTE_STRING_DATA[0] = 0;
		BYTE_STRING_DATA[1] = 0;
		EXTENDED_DATA[0] = 0;
		EXTENDED_DATA[1] = 0;
		offset = 2;
	}

	public void addRow(String row) {
		// Slot for this row, shifted past the two sentinels.
		final int counter2 = counter + 2;
		INDEX_DATA = grow(INDEX_DATA, counter2 + 1);
		EXTENDED_DATA = grow(EXTENDED_DATA, counter2 + 1);

		// Null and empty rows add no bytes; they store the current offset so that the next row's
		// start can still be read from this slot.
		if (row == null) {
			nullcounter++;
			INDEX_DATA[counter2] = offset;
			EXTENDED_DATA[counter2] = 0;
			lastStringWasCache = false;
			lastRepeatWasCache = false;
		} else if (row.length() == 0) {
			INDEX_DATA[counter2] = offset;
			EXTENDED_DATA[counter2] = 1;
			lastStringWasCache = false;
			lastRepeatWasCache = false;

		} else if (row.length() < 100 && previousString != null && previousString.equals(row)) {
			// last string is the same, use that value.

			int prev = INDEX_DATA[counter2 - 1];
			int prevPrev = INDEX_DATA[counter2 - 2];
			int prevPrevPrev = INDEX_DATA[counter2 - 3];
			EXTENDED_DATA[counter2] = (byte) ((lastStringWasCache || lastRepeatWasCache) ? 5 : 2);
			// A repeat writes no bytes and stores whichever end of the repeated bytes differs from
			// its neighbour, so the span to the previous slot still covers them. For example,
			// "abc" stored at 2..5 gives slot 5, the next "abc" stores 2, and a third stores 5
			// again; reads take the minimum and the distance of 2 and 5.
			INDEX_DATA[counter2] = prev == offset && prevPrevPrev > prevPrev && prevPrevPrev != offset ? prevPrevPrev
					: prev == offset ? prevPrev : offset;
			lastRepeatWasCache = (lastStringWasCache || lastRepeatWasCache);
			lastStringWasCache = false;

		} else if (row.length() < 30 && row.length() > 2) {
			// Only strings of 3 to 29 characters use the cache; a first sighting stores the text
			// and records this row's number.
			Integer rowIndex = stringMap.get(row);
			if (rowIndex == null) {
				stringMap.put(row, counter);
				addStringToArray(row);
			} else {
				// A hit writes the first row's index as four big-endian bytes, which fromByteArray
				// reads back.
				byte[] bytes = toByteArray(rowIndex);
				BYTE_STRING_DATA = grow(BYTE_STRING_DATA, offset + bytes.length);
				System.arraycopy(bytes, 0, BYTE_STRING_DATA, offset, bytes.length);
				offset = offset + bytes.length;
				INDEX_DATA[counter2] = (offset);
				EXTENDED_DATA[counter2] = 4;
				cachehits++;
				lastStringWasCache = true;
				lastRepeatWasCache = false;
			}
		} else {

			addStringToArray(row);
		}
		previousString = row;

		counter++;
	}

	/**
	 * Big-endian order: 258 becomes the bytes 0, 0, 1, 2.
	 */
	private static byte[] toByteArray(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	private void addStringToArray(String row) {
		byte[] bytes = row.getBytes(StandardCharsets.UTF_8);
		BYTE_STRING_DATA = grow(BYTE_STRING_DATA, offset + bytes.length);
		System.arraycopy(bytes, 0, BYTE_STRING_DATA, offset, bytes.length);
		// Records the end offset after the copy; the row's start is the previous slot's value.
		INDEX_DATA[counter + 2] = (offset += bytes.length);
		EXTENDED_DATA[counter + 2] = 3;
		lastStringWasCache = false;
		lastRepeatWasCache = false;
	}

	@Override
	public String getRowValue(int index) {
		if (INDEX_DATA == null) {
			return null;
		}
		index += 2;
		byte extra = EXTENDED_DATA[index];
		if (extra == 0) {
			return null;
		} else if (extra == 1) {
			return "";
		}

		// Start and end come from this slot and the previous one. A repeat just before can leave a
		// smaller start in the previous slot: slots 5, 2, 7 for "abc", a repeat and then "de" make
		// the check below choose 5, so "de" reads bytes 5..7.
		int ix = INDEX_DATA[index];
		int prev = INDEX_DATA[index - 1];
		int prevPrev = INDEX_DATA[index - 2];

		// last string "wins"
		if (prevPrev > prev && ix > prevPrev) {
			prev = prevPrev;
		}

		int from = Math.min(prev, ix);

		// Kinds 4 and 5 hold a row number, and the recursion reads that row, which was stored as
		// literal bytes when the reference was written.
		if (extra == 2 || extra == 3) {
			int to = java.lang.Math.abs(ix - prev);
			return new String(BYTE_STRING_DATA, from, to, StandardCharsets.UTF_8);
		} else {
			Integer cachedRow = Integer.valueOf(fromByteArray(BYTE_STRING_DATA, from));
			return getRowValue(cachedRow);
		}

	}

	private static int fromByteArray(byte[] bytes, int start) {
		// Only the top byte keeps its sign; the other bytes are masked so their sign bits don't
		// spread.
		return bytes[start] << 24 | (bytes[start + 1] & 0xFF) << 16 | (bytes[start + 2] & 0xFF) << 8
				| (bytes[start + 3] & 0xFF);
	}

	@Override
	public void trimToSize() {

		// If every row is null, all storage is dropped.
		if (nullcounter == counter) {
			clearData();
			return;
		}
		BYTE_STRING_DATA = Arrays.copyOf(BYTE_STRING_DATA, offset);
		INDEX_DATA = Arrays.copyOf(INDEX_DATA, counter + 2);
		EXTENDED_DATA = Arrays.copyOf(EXTENDED_DATA, counter + 2);
		// Clearing the cache and the previous string means rows added after trimming never
		// reference or repeat rows added before it.
		stringMap.clear();
		previousString = null;
		fixNulls();
	}

	@Override
	public void clearData() {
		super.clearData();
		stringMap.clear();
		BYTE_STRING_DATA = null;
		INDEX_DATA = null;
		EXTENDED_DATA = null;
		previousString = null;
	}

	/**
	 * Prints each row's stored offset, numbered from 0.
	 */
	void printIndexes() {
		for (int i = 2; i < INDEX_DATA.length; i++) {
			System.out.println("#" + (i - 2) + ":" + INDEX_DATA[i]);
		}
	}

	public long getCachehits() {
		return this.cachehits;
	}
	
	@Override
	public long getByteSize() {
		long size = 0;
		if(INDEX_DATA != null) {
			// Counts four bytes per index entry and one per text byte, leaving out the two
			// sentinel slots.
			size += (INDEX_DATA.length - 2) * 4;
		}
		if(BYTE_STRING_DATA != null) {
			size += (BYTE_STRING_DATA.length - 2);
		}
		return size;
	}
	

}
