// Stand-in for the outside library GeoTools (gt-main styling): an offset in pixels, y upwards.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;

public class Displacement {

	private final Expression displacementX;
	private final Expression displacementY;

	public Displacement(Expression displacementX, Expression displacementY) {
		this.displacementX = displacementX;
		this.displacementY = displacementY;
	}

	public Expression getDisplacementX() {
		return displacementX;
	}

	public Expression getDisplacementY() {
		return displacementY;
	}
}
