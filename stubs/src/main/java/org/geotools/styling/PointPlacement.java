// Stand-in for the outside library GeoTools (gt-main styling): where a label sits relative to its point.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class PointPlacement {

	private final AnchorPoint anchorPoint;
	private final Displacement displacement;

	public PointPlacement(AnchorPoint anchorPoint, Displacement displacement, Expression rotation) {
		this.anchorPoint = anchorPoint;
		this.displacement = displacement;
	}

	public AnchorPoint getAnchorPoint() {
		return anchorPoint;
	}

	public Displacement getDisplacement() {
		return displacement;
	}
}
