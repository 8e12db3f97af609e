// Stand-in for the outside library GeoAPI (org.opengis.feature): the geometry attribute of a feature type.
package org.opengis.feature.type;

import org.opengis.referencing.crs.CoordinateReferenceSystem;

public final class GeometryDescriptor {

	private final String localName;
	private final CoordinateReferenceSystem crs;

	public GeometryDescriptor(String localName, CoordinateReferenceSystem crs) {
		this.localName = localName;
		this.crs = crs;
	}

	public String getLocalName() {
		return localName;
	}

	public CoordinateReferenceSystem getCoordinateReferenceSystem() {
		return crs;
	}
}
