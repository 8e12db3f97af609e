// Stand-in for the outside library GeoTools (gt-main styling): draws lines (and outlines) with a stroke.
package org.geotools.styling;

public class LineSymbolizer implements Symbolizer {

	private final Stroke stroke;

	public LineSymbolizer(Stroke stroke) {
		this.stroke = stroke;
	}

	public Stroke getStroke() {
		return stroke;
	}
}
