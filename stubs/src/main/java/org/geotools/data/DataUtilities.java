// Stand-in for the outside library GeoTools (gt-main): feature types from a spec such as "the_geom:Point:srid=4326,label:String".
package org.geotools.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public final class DataUtilities {

	private static final List<String> GEOMETRY_TYPES = Arrays.asList("Geometry", "Point", "LineString", "LinearRing", "Polygon",
			"MultiPoint", "MultiLineString", "MultiPolygon", "GeometryCollection");

	private DataUtilities() {
	}

	/**
	 * Each comma-separated entry is name:Type[:srid=n]; the first geometry-typed entry (or one
	 * marked with a leading *) is the default geometry. An SRID that can't be decoded leaves the
	 * type without a CRS.
	 */
	public static SimpleFeatureType createType(String typeName, String typeSpec) {
		List<String> names = new ArrayList<>();
		String geometryName = null;
		CoordinateReferenceSystem crs = null;
		for (String entry : typeSpec.split(",")) {
			String[] parts = entry.trim().split(":");
			String name = parts[0].trim();
			boolean marked = name.startsWith("*");
			if (marked) {
				name = name.substring(1);
			}
			names.add(name);
			String type = parts.length > 1 ? parts[1].trim() : "String";
			if ((marked || geometryName == null) && GEOMETRY_TYPES.contains(type)) {
				geometryName = name;
				crs = null;
				for (int i = 2; i < parts.length; i++) {
					if (parts[i].trim().startsWith("srid=")) {
						try {
							crs = CRS.decode("EPSG:" + parts[i].trim().substring(5), true);
						} catch (RuntimeException e) {
							crs = null;
						}
					}
				}
			}
		}
		return new SimpleFeatureType(typeName, names, geometryName, crs);
	}
}
