package com.torvirix.filerunner.core;

import java.util.stream.Stream;

public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	/**
	 * True when every value is non-null and non-empty.
	 */
	public static boolean isNoneEmpty(String... values) {
		for (String value : values) {
			if (isEmpty(value)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns value, or fallback when value is null, empty or only whitespace.
	 */
	public static String isBlank(String value, String fallback) {
		return value == null || value.isBlank() ? fallback : value;
	}

	public static String repeat(String value, int times) {
		return times <= 0 ? "" : value.repeat(times);
	}

	/**
	 * Cuts value to at most maxWidth characters, ending with "..." when cut. Null stays null.
	 */
	public static String abbreviate(String value, int maxWidth) {
		if (value == null || value.length() <= maxWidth) {
			return value;
		}
		return value.substring(0, Math.max(0, maxWidth - 3)) + "...";
	}

	/**
	 * separator + value, or "" when value is empty.
	 */
	public static String concatWsStart(String separator, String value) {
		return isEmpty(value) ? "" : separator + value;
	}

	/**
	 * Length of the longest string, 0 for an empty stream.
	 */
	public static int maxLength(Stream<String> values) {
		return values.mapToInt(String::length).max().orElse(0);
	}

	/**
	 * Pads value, which starts at a tab stop, with tabs up to a column of width tab stops, always
	 * adding at least one tab. With tabSize 8 and width 2, "name" gets two tabs and
	 * "customer_id" one.
	 */
	public static String tabify(String value, int width, int tabSize) {
		return value + "\t".repeat(Math.max(1, width - value.length() / tabSize));
	}
}
