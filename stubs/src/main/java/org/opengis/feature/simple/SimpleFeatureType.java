// Stand-in for the outside library GeoAPI (org.opengis.feature): a flat feature type (ordered attribute names, one default geometry, its CRS).
package org.opengis.feature.simple;

import java.util.Collections;
import java.util.List;

import org.opengis.feature.type.GeometryDescriptor;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class SimpleFeatureType {

	private final String typeName;
	private final List<String> attributeNames;
	private final GeometryDescriptor geometryDescriptor;

	/**
	 * geometryName is one of attributeNames, or null for a type without geometry.
	 */
	public SimpleFeatureType(String typeName, List<String> attributeNames, String geometryName, CoordinateReferenceSystem crs) {
		this.typeName = typeName;
		this.attributeNames = Collections.unmodifiableList(attributeNames);
		this.geometryDescriptor = geometryName == null ? null : new GeometryDescriptor(geometryName, crs);
	}

	public String getTypeName() {
		return typeName;
	}

	public List<String> getAttributeNames() {
		return attributeNames;
	}

	public int getAttributeCount() {
		return attributeNames.size();
	}

	public int indexOf(String name) {
		return attributeNames.indexOf(name);
	}

	public GeometryDescriptor getGeometryDescriptor() {
		return geometryDescriptor;
	}

	public CoordinateReferenceSystem getCoordinateReferenceSystem() {
		return geometryDescriptor == null ? null : geometryDescriptor.getCoordinateReferenceSystem();
	}

	@Override
	public String toString() {
		return typeName + attributeNames;
	}
}
