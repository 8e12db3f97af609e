// Stand-in for the outside library GeoTools (gt-main map): a layer of features drawn with a style.
package org.geotools.map;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.styling.Style;

public class FeatureLayer extends Layer {

	private final SimpleFeatureCollection features;
	private final Style style;

	public FeatureLayer(SimpleFeatureCollection features, Style style) {
		this.features = features;
		this.style = style;
	}

	public SimpleFeatureCollection getFeatures() {
		return features;
	}

	public Style getStyle() {
		return style;
	}
}
