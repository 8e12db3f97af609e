// Stand-in for the outside library GeoTools (gt-main styling): how a point is drawn (its symbols, size and anchor).
package org.geotools.styling;

import java.util.ArrayList;
import java.util.List;

import org.opengis.filter.expression.Expression;
import org.opengis.style.GraphicalSymbol;

public class Graphic {

	private final List<GraphicalSymbol> graphicalSymbols = new ArrayList<>();
	private Expression size;
	private AnchorPoint anchorPoint;

	/**
	 * The symbols in order of preference; the renderer draws the first one it can.
	 */
	public List<GraphicalSymbol> graphicalSymbols() {
		return graphicalSymbols;
	}

	public Expression getSize() {
		return size;
	}

	public void setSize(Expression size) {
		this.size = size;
	}

	public AnchorPoint getAnchorPoint() {
		return anchorPoint;
	}

	public void setAnchorPoint(AnchorPoint anchorPoint) {
		this.anchorPoint = anchorPoint;
	}
}
