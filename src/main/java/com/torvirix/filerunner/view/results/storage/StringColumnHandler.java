/*
 * Stores a column of strings compactly, putting each row's UTF-8 bytes into one shared byte array
 * with a per-row end offset in INDEX_DATA and a per-row kind code in EXTENDED_DATA. addRow picks
 * the kind (null, empty, repeat of the previous row, reference to an earlier equal string, or
 * literal bytes), and getRowValue reverses that choice, following references recursively. Once the
 * summed character count reaches bufferFallbackSize, rows go to a Bufferer and are read back by
 * their position after the in-memory rows.
 */
package com.torvirix.filerunner.view.results.storage;

import com.torvirix.fileutils.Bufferer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

public class StringColumnHandler extends AColumnHandler<String> {

	/**
	 * Maps a string of 3 to 29 chars to the first row that stored it; because keys are weak, an
	 * entry can vanish once the string is collected, and a later equal string is then stored as
	 * literal bytes again.
	 */
	private transient Map<String, Integer> stringMap = new WeakHashMap<String, Integer>();
	private byte[] BYTE_STRING_DATA;
	private byte[] EXTENDED_DATA;
	private int[] INDEX_DATA;
	private int offset = 0;
	private long cachehits = 0;
	private String previousString = null;
	/**
	 * Tracks whether the previous row is a cache reference or a repeat of one, so a following
	 * repeat is coded 5 and its stored bytes are read as a row number, not text.
	 */
	private boolean lastStringWasCache;
	private boolean lastRepeatWasCache;
	private long totalLength = 0;
	private long bufferFallbackSize;
	private int lastDefaultIndex = 0;
	private Bufferer br;
	private Boolean bufferer;

	public StringColumnHandler() {
		this(Long.MAX_VALUE);
	}
	
	public StringColumnHandler(long bufferFallbackSize) {
		this.bufferFallbackSize = bufferFallbackSize;
		BYTE_STRING_DATA = new byte[12];
		INDEX_DATA = new int[12];
		EXTENDED_DATA = new byte[12];

		// Slots 0 and 1 are sentinels holding offset 2, the end of the two padding bytes, so row 0
		// (kept in slot 2) can look back up to three slots.
		INDEX_DATA[0] = 2;
		INDEX_DATA[1] = 2;
		BYTE_STRING_DATA[0] = 0;
		BYTE_STRING_DATA[1] = 0;
		EXTENDED_DATA[0] = 0;
		EXTENDED_DATA[1] = 0;
		offset = 2;
	}

	private boolean useBuffer() {
		// bufferer stays null until the threshold is reached and is then decided once; if the
		// Bufferer cannot be created it becomes false and all later rows stay in memory.
		if (bufferer == null && totalLength >= bufferFallbackSize) {
			try {
				br = new Bufferer(Bufferer.BufferType.STRING, "db/internal/");
				bufferer = true;
			} catch (IOException e) {
				br = null;
				bufferer = false;
			}
		}
		return Boolean.TRUE.equals(bufferer);
	}
	
	public void addRow(String row) {
		
		totalLength += row != null ? row.length() : 0;
		
		if (useBuffer()) {
			try {
				br.writeString(row);
			} catch (Exception ex) {
				// A failed write is reported to the caller instead of dropping the row.
				throw new IllegalStateException("Could not buffer row " + counter, ex);
			}
			nullcounter += row == null ? 1 : 0;
			counter++;
			return;
		}
		
		lastDefaultIndex++;
		int counter2 = counter + 2;
		INDEX_DATA = grow(INDEX_DATA, counter2 + 1);
		EXTENDED_DATA = grow(EXTENDED_DATA, counter2 + 1);
		if (row == null) {
			nullcounter++;
			INDEX_DATA[counter2] = offset;
			EXTENDED_DATA[counter2] = 0;
			lastRepeatWasCache = false;
			lastStringWasCache = false;
		} else if (row.length() == 0) {
			INDEX_DATA[counter2] = offset;
			EXTENDED_DATA[counter2] = 1;
			lastRepeatWasCache = false;
			lastStringWasCache = false;
		} else if (row.length() < 100 && previousString != null && previousString.equals(row)) {
			int prev = INDEX_DATA[counter2 - 1];
			int prevPrev = INDEX_DATA[counter2 - 2];
			int prevPrevPrev = INDEX_DATA[counter2 - 3];
			EXTENDED_DATA[counter2] = (byte) (!lastStringWasCache && !lastRepeatWasCache ? 2 : 5);
			// Stores the start of the previous row's bytes instead of an end, so the reader takes
			// from = min(ix, prev) and length = |ix - prev|; for rows "abc","abc", slot 2 ends at
			// 5, slot 3 gets prevPrev = 2, and reading row 1 gives from 2, length 3.
			INDEX_DATA[counter2] = prev == offset ? (prevPrevPrev > prevPrev && prevPrevPrev != offset ? prevPrevPrev : prevPrev) : offset;
			lastRepeatWasCache = lastStringWasCache || lastRepeatWasCache;
			lastStringWasCache = false;
		} else if (row.length() < 30 && row.length() > 2) {
			Integer rowIndex = stringMap.get(row);
			if (rowIndex == null) {
				stringMap.put(row, counter);
				addStringToArray(row);
			} else {
				// An earlier equal string is stored as the 4-byte big-endian number of its first
				// row, coded 4, instead of its text.
				byte[] b = toByteArray(rowIndex);
				BYTE_STRING_DATA = grow(BYTE_STRING_DATA, offset + b.length);
				System.arraycopy(b, 0, BYTE_STRING_DATA, offset, b.length);
				offset += b.length;
				INDEX_DATA[counter2] = offset;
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

	private static byte[] toByteArray(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	private void addStringToArray(String row) {
		byte[] b = row.getBytes(StandardCharsets.UTF_8);
		BYTE_STRING_DATA = grow(BYTE_STRING_DATA, offset + b.length);
		System.arraycopy(b, 0, BYTE_STRING_DATA, offset, b.length);
		// The caller must already have grown INDEX_DATA and EXTENDED_DATA to slot counter + 2.
		INDEX_DATA[counter + 2] = (offset += b.length);
		EXTENDED_DATA[counter + 2] = 3;
		lastStringWasCache = false;
		lastRepeatWasCache = false;
	}

	@Override
	public String getRowValue(int index) {
		boolean useBuffer = useBuffer();
		if (INDEX_DATA == null && !useBuffer) {
			return null;
		}
		// lastDefaultIndex counts the rows kept in memory; later rows come from the buffer, and any
		// read failure yields null.
		if (index >= lastDefaultIndex) {
			try {
				synchronized (br) {
					return br.readString(index - lastDefaultIndex);
				}
			} catch (Exception e) { }
			return null;
		}
		index += 2;
		byte extra = EXTENDED_DATA[index];
		if (extra == 0) {
			return null;
		} else if (extra == 1) {
			return "";
		} else {
			int ix = INDEX_DATA[index];
			int prev = INDEX_DATA[index - 1];
			int prevPrev = INDEX_DATA[index - 2];
			// When the previous slot holds a start written by a repeat, this row's bytes begin one
			// slot further back; for "abc","abc","xyz" the slots are 5, 2, 8, so row 2 reads from
			// 5, length 3.
			if (prevPrev > prev && ix > prevPrev)
				prev = prevPrev;
			int from = Math.min(prev, ix);
			if (extra == 2 || extra == 3) {
				int to = Math.abs(ix - prev);
				return new String(BYTE_STRING_DATA, from, to, StandardCharsets.UTF_8);
			} else {
				// Codes 4 and 5 point at a row number, which is resolved by a recursive call.
				int cachedRow = fromByteArray(BYTE_STRING_DATA, from);
				return getRowValue(cachedRow);
			}
		}
	}

	private static int fromByteArray(byte[] bytes, int start) {
		return (bytes[start] << 24) | ((bytes[start + 1] & 0xFF) << 16) | ((bytes[start + 2] & 0xFF) << 8) | (bytes[start + 3] & 0xFF);
	}

	@Override
	public void trimToSize() {
		// When every row is null, all storage is released rather than trimmed.
		if (nullcounter == counter) {
			clearData();
			return;
		}
		BYTE_STRING_DATA = Arrays.copyOf(BYTE_STRING_DATA, offset);
		INDEX_DATA = Arrays.copyOf(INDEX_DATA, lastDefaultIndex + 2);
		EXTENDED_DATA = Arrays.copyOf(EXTENDED_DATA, lastDefaultIndex + 2);
		// Dropping the lookup map and previous string means this belongs after the last addRow.
		stringMap = null;
		previousString = null;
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
		stringMap = null;
		BYTE_STRING_DATA = null;
		INDEX_DATA = null;
		EXTENDED_DATA = null;
		previousString = null;
		if (br != null) {
			closeBuffer(br);
			br = null;
		}
	}

	void printIndexes() {
		for (int i = 2; i < INDEX_DATA.length; i++)
			System.out.println("#" + (i - 2) + ":" + INDEX_DATA[i]);
	}

	public long getCachehits() {
		return cachehits;
	}

	@Override
	public long getByteSize() {
		long size = 0;
		if (INDEX_DATA != null) {
			// Estimates 4 bytes per row slot and 1 per stored string byte, leaving out the two
			// sentinel slots and padding bytes.
			size += (INDEX_DATA.length - 2) * 4;
		}
		if (BYTE_STRING_DATA != null) {
			size += BYTE_STRING_DATA.length - 2;
		}
		return size;
	}

}
