// Stand-in for the outside library GeoTools (gt-main styling): a fill colour with opacity.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Fill {

	/**
	 * No fill at all.
	 */
	public static final Fill NULL = new Fill(null, null);

	private final Expression color;
	private final Expression opacity;

	public Fill(Expression color, Expression opacity) {
		this.color = color;
		this.opacity = opacity;
	}

	public Expression getColor() {
		return color;
	}

	public Expression getOpacity() {
		return opacity;
	}
}
