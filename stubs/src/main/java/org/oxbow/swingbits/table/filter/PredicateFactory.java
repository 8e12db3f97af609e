// Stand-in for the outside library swingbits (org.oxbow.swingbits.table.filter): predicates behind the search field of a column filter.
package org.oxbow.swingbits.table.filter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Each factory gets the search text of a column filter split in two: the comparison operator it
 * starts with ("", "=", "!=", "<>", "<", "<=", ">", ">=") and the value after it, and returns the
 * test for a cell value. With no operator the cell text must contain the value (ignoring case).
 * Null cells never match.
 */
public final class PredicateFactory {

	private PredicateFactory() {
	}

	/**
	 * Compares numbers: the cell (a Number, or text that reads as one) against the value. A value
	 * that is no number falls back to the text predicate.
	 */
	public static Predicate<Object> createNumberIshPredicator(String operator, String value) {
		String op = normalize(operator);
		if (op.isEmpty()) {
			return createToStringPredicator(op, value);
		}
		BigDecimal wanted = toNumber(value);
		if (wanted == null) {
			return createToStringPredicator(op, value);
		}
		return cell -> {
			BigDecimal number = toNumber(cell);
			return number != null && compare(op, number.compareTo(wanted));
		};
	}

	/**
	 * Compares dates as text in the form yyyy-MM-dd HH:mm:ss.SSS (epoch milliseconds, Date and
	 * java.time values are put in that form), looking only at as many characters as the value
	 * has: "= 2024-03" matches all of March 2024, "< 2024" everything before 2024.
	 */
	public static Predicate<Object> createDatePredicator(String operator, String value) {
		String op = normalize(operator);
		String wanted = value == null ? "" : value.trim();
		if (op.isEmpty()) {
			String lower = wanted.toLowerCase(Locale.ROOT);
			return cell -> cell != null && dateText(cell).toLowerCase(Locale.ROOT).contains(lower);
		}
		return cell -> {
			if (cell == null) {
				return false;
			}
			String text = dateText(cell);
			String prefix = text.length() > wanted.length() ? text.substring(0, wanted.length()) : text;
			return compare(op, prefix.compareTo(wanted));
		};
	}

	/**
	 * Compares the cell's text (String.valueOf) with the value, ignoring case.
	 */
	public static Predicate<Object> createToStringPredicator(String operator, String value) {
		String op = normalize(operator);
		String wanted = value == null ? "" : value.trim();
		if (op.isEmpty()) {
			String lower = wanted.toLowerCase(Locale.ROOT);
			return cell -> cell != null && String.valueOf(cell).toLowerCase(Locale.ROOT).contains(lower);
		}
		return cell -> cell != null && compare(op, String.valueOf(cell).compareToIgnoreCase(wanted));
	}

	private static String normalize(String operator) {
		return operator == null ? "" : operator.trim();
	}

	private static boolean compare(String op, int cmp) {
		switch (op) {
		case "=":
			return cmp == 0;
		case "!=":
		case "<>":
			return cmp != 0;
		case "<":
			return cmp < 0;
		case "<=":
			return cmp <= 0;
		case ">":
			return cmp > 0;
		case ">=":
			return cmp >= 0;
		default:
			return false;
		}
	}

	private static BigDecimal toNumber(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		String text = value.toString().trim().replace(" ", "");
		if (!(value instanceof Number) && text.indexOf('.') < 0) {
			text = text.replace(',', '.');
		}
		try {
			return new BigDecimal(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String dateText(Object value) {
		if (value instanceof Long) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date((Long) value));
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format((Date) value);
		}
		if (value instanceof LocalDateTime || value instanceof LocalDate || value instanceof LocalTime
				|| value instanceof OffsetDateTime || value instanceof ZonedDateTime) {
			return value.toString().replace('T', ' ');
		}
		return String.valueOf(value);
	}
}
