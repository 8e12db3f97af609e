// Stand-in for the outside library GeoTools (gt-main styling): a well-known shape ("square", "circle") with stroke and fill.
package org.geotools.styling;

import org.opengis.filter.expression.Expression;
import org.opengis.style.GraphicalSymbol;

public class Mark implements GraphicalSymbol {

	private final Expression wellKnownName;
	private final Stroke stroke;
	private final Fill fill;
	private final Expression size;

	public Mark(Expression wellKnownName, Stroke stroke, Fill fill, Expression size) {
		this.wellKnownName = wellKnownName;
		this.stroke = stroke;
		this.fill = fill;
		this.size = size;
	}

	public Expression getWellKnownName() {
		return wellKnownName;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public Fill getFill() {
		return fill;
	}

	public Expression getSize() {
		return size;
	}
}
