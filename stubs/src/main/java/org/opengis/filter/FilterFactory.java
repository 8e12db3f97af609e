// Stand-in for the outside library GeoAPI (org.opengis.filter): makes literal and attribute expressions.
package org.opengis.filter;

import org.geotools.filter.LiteralExpressionImpl;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.expression.Expression;

public class FilterFactory {

	/**
	 * The value of the named attribute of the feature the expression is evaluated on.
	 */
	public Expression property(String name) {
		return new Expression() {
			@Override
			public Object evaluate(Object object) {
				return object instanceof SimpleFeature ? ((SimpleFeature) object).getAttribute(name) : null;
			}

			@Override
			public String toString() {
				return name;
			}
		};
	}

	public Expression literal(Object value) {
		return new LiteralExpressionImpl(value);
	}
}
