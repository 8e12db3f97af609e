// Stand-in for the outside library GeoTools (gt-main styling): a label font (family, style, weight, size).
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Font {

	private final Expression family;
	private final Expression style;
	private final Expression weight;
	private Expression size;

	public Font(Expression family, Expression style, Expression weight, Expression size) {
		this.family = family;
		this.style = style;
		this.weight = weight;
		this.size = size;
	}

	public Expression getFamily() {
		return family;
	}

	public Expression getStyle() {
		return style;
	}

	public Expression getWeight() {
		return weight;
	}

	public Expression getSize() {
		return size;
	}

	public void setSize(Expression size) {
		this.size = size;
	}
}
