// Stand-in for the outside library GeoTools (gt-main styling): draws a label for each feature.
package org.geotools.styling;

import java.util.HashMap;
import java.util.Map;

import org.opengis.filter.expression.Expression;

public class TextSymbolizer implements Symbolizer {

	private final Fill fill;
	private final Font[] fonts;
	private final Expression label;
	private final PointPlacement placement;
	private final Map<String, String> options = new HashMap<>();

	public TextSymbolizer(Fill fill, Font[] fonts, Expression label, PointPlacement placement) {
		this.fill = fill;
		this.fonts = fonts;
		this.label = label;
		this.placement = placement;
	}

	public Fill getFill() {
		return fill;
	}

	public Font[] getFonts() {
		return fonts;
	}

	public Expression getLabel() {
		return label;
	}

	public PointPlacement getLabelPlacement() {
		return placement;
	}

	/**
	 * Vendor options such as "goodnessOfFit" (the stand-in renderer places every label that
	 * doesn't overlap an earlier one).
	 */
	public Map<String, String> getOptions() {
		return options;
	}
}
