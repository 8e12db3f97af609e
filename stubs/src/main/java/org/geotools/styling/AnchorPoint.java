// Stand-in for the outside library GeoTools (gt-main styling): which point of a symbol or label sits on the location, (0, 0) bottom left to (1, 1) top right.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class AnchorPoint {

	private final Expression anchorPointX;
	private final Expression anchorPointY;

	public AnchorPoint(Expression anchorPointX, Expression anchorPointY) {
		this.anchorPointX = anchorPointX;
		this.anchorPointY = anchorPointY;
	}

	public Expression getAnchorPointX() {
		return anchorPointX;
	}

	public Expression getAnchorPointY() {
		return anchorPointY;
	}
}
