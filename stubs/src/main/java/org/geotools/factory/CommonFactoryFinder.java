// Stand-in for the outside library GeoTools (gt-main): hands out the style and filter factories.
package org.geotools.factory;

import java.awt.RenderingHints;

import org.geotools.styling.StyleFactory;
import org.opengis.filter.FilterFactory;

public final class CommonFactoryFinder {

	private CommonFactoryFinder() {
	}

	public static StyleFactory getStyleFactory(RenderingHints hints) {
		return new StyleFactory();
	}

	public static FilterFactory getFilterFactory(RenderingHints hints) {
		return new FilterFactory();
	}
}
