// Stand-in for the outside library GeoTools (gt-main styling): a line colour, width and opacity.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Stroke {

	private final Expression color;
	private final Expression width;
	private final Expression opacity;

	public Stroke(Expression color, Expression width, Expression opacity) {
		this.color = color;
		this.width = width;
		this.opacity = opacity;
	}

	public Expression getColor() {
		return color;
	}

	public Expression getWidth() {
		return width;
	}

	public Expression getOpacity() {
		return opacity;
	}
}
