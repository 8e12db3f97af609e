// Stand-in for the outside library GeoTools (gt-main styling): draws a graphic at each point.
package org.geotools.styling;

public class PointSymbolizer implements Symbolizer {

	private final Graphic graphic;

	public PointSymbolizer(Graphic graphic) {
		this.graphic = graphic;
	}

	public Graphic getGraphic() {
		return graphic;
	}
}
