// Stand-in for the outside library GeoAPI (org.opengis.filter): a value computed from a feature (a literal or an attribute).
package org.opengis.filter.expression;

import java.awt.Color;

public interface Expression {

	Object evaluate(Object object);

	/**
	 * The value converted to context: colours from Color, "#RRGGBB", "#AARRGGBB" or an RGB
	 * number; numbers from Number or numeric text; text from anything. Null when it can't be
	 * converted.
	 */
	@SuppressWarnings("unchecked")
	default <T> T evaluate(Object object, Class<T> context) {
		Object value = evaluate(object);
		if (value == null || context.isInstance(value)) {
			return (T) value;
		}
		if (context == String.class) {
			return (T) value.toString();
		}
		if (context == Color.class) {
			return (T) toColor(value);
		}
		Double number = null;
		if (value instanceof Number) {
			number = ((Number) value).doubleValue();
		} else {
			try {
				number = Double.valueOf(value.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		if (context == Integer.class) {
			return (T) Integer.valueOf(number.intValue());
		}
		if (context == Float.class) {
			return (T) Float.valueOf(number.floatValue());
		}
		if (context == Long.class) {
			return (T) Long.valueOf(number.longValue());
		}
		if (context == Double.class || context == Number.class) {
			return (T) number;
		}
		return null;
	}

	private static Color toColor(Object value) {
		if (value instanceof Number) {
			return new Color(((Number) value).intValue());
		}
		String text = value.toString().trim();
		if (text.startsWith("#")) {
			text = text.substring(1);
		} else if (text.toLowerCase().startsWith("0x")) {
			text = text.substring(2);
		}
		try {
			long argb = Long.parseLong(text, 16);
			return text.length() == 8 ? new Color((int) argb, true) : new Color((int) argb);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
