// Stand-in for the outside library GeoTools (gt-main styling): the symbolizers a layer is drawn with, in order.
package org.geotools.styling;

import java.util.ArrayList;
import java.util.List;

public class Style {

	private final List<Symbolizer> symbolizers = new ArrayList<>();

	public List<Symbolizer> symbolizers() {
		return symbolizers;
	}
}
