package com.torvirix.filerunner.core;

/**
 * Builds the regex behind the filter fields (object lookup, recent files, jobs, databases,
 * completion).
 */
public final class FilterHelper {

	private FilterHelper() {
	}

	/**
	 * The filter's characters must appear in the value in the same order, ignoring case, with
	 * anything in between; whitespace in the filter is ignored and every other character is
	 * literal. So "cus ord" matches "CustomerOrders" and "dbo.CustOrd", but not "OrdersCust". The
	 * regex covers the whole value (String.matches), also across line breaks, and an empty filter
	 * matches everything. It is the same rule HighlightingFilter marks up.
	 */
	public static String getRegexFromString2(String filter) {
		StringBuilder sb = new StringBuilder("(?s)");
		filter.codePoints().filter(cp -> !Character.isWhitespace(cp)).forEach(cp -> {
			String chars = escape(Character.toLowerCase(cp)) + escape(Character.toUpperCase(cp));
			// "[^a]*[a]" stops at the first occurrence, so a failing match never backtracks
			// through every combination of positions as ".*a.*b" would.
			sb.append("[^").append(chars).append("]*[").append(chars).append(']');
		});
		return sb.append(".*").toString();
	}

	private static String escape(int codePoint) {
		return "\\x{" + Integer.toHexString(codePoint) + "}";
	}
}
