// Stand-in for the outside library GeoTools (gt-main): an expression with a constant value.
package org.geotools.filter;

import org.opengis.filter.expression.Expression;

public class LiteralExpressionImpl implements Expression {

	private final Object value;

	public LiteralExpressionImpl(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public Object evaluate(Object object) {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
