// Stand-in for the outside library GeoTools (gt-main): WKT reader building geometries with a given factory (no curve types).
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKTReader;

public class WKTReader2 extends WKTReader {

	public WKTReader2(GeometryFactory geometryFactory) {
		super(geometryFactory);
	}
}
