/*
 * Fills column handlers past the amount they keep in memory, then reads every row back by index.
 * Values, nulls and empty strings must all come back unchanged. Each test calls clearData at the
 * end.
 */
package com.torvirix.filerunner.view.results.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ColumnHandlerBufferTest {

	/**
	 * Every row divisible by 7, including row 0, is null; the rest hold row × 3. For example row 7
	 * gives null and row 8 gives 24.
	 */
	private static Integer intValue(int row) {
		return row % 7 == 0 ? null : row * 3;
	}

	@Test
	void intColumnPastItsInMemoryPartReadsBackEveryValue() {
		IntColumnHandler handler = new IntColumnHandler();
		int rows = 620_000;
		for (int row = 0; row < rows; row++) {
			Integer v = intValue(row);
			// A null row is passed as 0 with the null flag set.
			handler.addRow(v == null ? 0 : v, v == null);
			// These reads happen mid-load: row 505,002 must give 1,515,006, and row 500,003 (7 ×
			// 71,429) must give null.
			if (row == 510_000) {
				// Rows on disk are readable while the result is still coming in.
				assertEquals(intValue(505_002), handler.getRowValue(505_002));
				assertNull(handler.getRowValue(500_003));
			}
		}
		// The full read-back happens after trimToSize.
		handler.trimToSize();
		for (int row = 0; row < rows; row++) {
			assertEquals(intValue(row), handler.getRowValue(row), "row " + row);
		}
		handler.clearData();
	}

	@Test
	void stringColumnPastItsFallbackSizeKeepsEveryValueAndNull() {
		// The limit of 10 characters is already passed by "first" and "second" together, which
		// make 11.
		StringColumnHandler handler = new StringColumnHandler(10);
		// Includes null next to the empty string, a repeated "third", and non-ASCII characters.
		// Each must come back with its own distinct value.
		String[] values = { "first", "second", null, "", "third", null, "third", "ä€" };
		for (String v : values) {
			handler.addRow(v);
		}
		for (int row = 0; row < values.length; row++) {
			assertEquals(values[row], handler.getRowValue(row), "row " + row);
		}
		handler.clearData();
	}

	private static String stringValue(int row) {
		// Rows 0 to 999 are the same 40-character string, 40,000 characters in all, which reaches
		// the handler's limit. Later rows are "row n", or null when n is divisible by 7.
		return row < 1000 ? "x".repeat(40) : row % 7 == 0 ? null : "row " + row;
	}

	@Test
	void stringColumnOfRepeatsPastItsFallbackSizeReadsBackEveryValue() {
		// The repeats take few bytes in memory before the 40,000 characters send rows to the buffer.
		StringColumnHandler handler = new StringColumnHandler(40_000);
		int rows = 1500;
		for (int row = 0; row < rows; row++) {
			handler.addRow(stringValue(row));
		}
		handler.trimToSize();
		for (int row = 0; row < rows; row++) {
			assertEquals(stringValue(row), handler.getRowValue(row), "row " + row);
		}
		handler.clearData();
	}

	@Test
	void timestampColumnKeepsEarlierNullsWhenAnObjectValueArrives() {
		TimeStampColumnHandler handler = new TimeStampColumnHandler();
		// A null and a long come first, then a String. The test checks that the earlier rows still
		// read back as null and 1000 once an object value has arrived.
		handler.addTimeRow(null);
		handler.addTimeRow(1000L);
		handler.addTimeRow("2024-01-01 10:00:00");
		handler.trimToSize();
		assertNull(handler.getRowValue(0));
		assertEquals(1000L, handler.getRowValue(1));
		assertEquals("2024-01-01 10:00:00", handler.getRowValue(2));
		handler.clearData();
	}
}
