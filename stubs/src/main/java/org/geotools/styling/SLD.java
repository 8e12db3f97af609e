// Stand-in for the outside library GeoTools (gt-main styling): style helpers.
package org.geotools.styling;

public final class SLD {

	private SLD() {
	}

	/**
	 * A style drawing the given symbolizers in order; nulls are skipped.
	 */
	public static Style wrapSymbolizers(Symbolizer... symbolizers) {
		Style style = new Style();
		for (Symbolizer symbolizer : symbolizers) {
			if (symbolizer != null) {
				style.symbolizers().add(symbolizer);
			}
		}
		return style;
	}
}
