// Stand-in for the outside library GeoAPI (org.opengis.feature): a feature whose values follow its type's attribute order.
package org.opengis.feature.simple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.opengis.feature.Property;
import org.opengis.feature.type.Name;

/**
 * This stub makes SimpleFeature a concrete class, while in GeoAPI it is an interface that GeoTools
 * implements with SimpleFeatureImpl.
 */
public class SimpleFeature {

	private final String id;
	private final SimpleFeatureType featureType;
	private final Object[] values;

	public SimpleFeature(String id, SimpleFeatureType featureType, Object[] values) {
		this.id = id;
		this.featureType = featureType;
		this.values = Arrays.copyOf(values, featureType.getAttributeCount());
	}

	public SimpleFeatureType getFeatureType() {
		return featureType;
	}

	public Object getAttribute(String name) {
		int index = featureType.indexOf(name);
		return index < 0 ? null : values[index];
	}

	public Object getDefaultGeometry() {
		return featureType.getGeometryDescriptor() == null ? null : getAttribute(featureType.getGeometryDescriptor().getLocalName());
	}

	/**
	 * Null when the type has no attribute of that name.
	 */
	public Property getProperty(String name) {
		int index = featureType.indexOf(name);
		return index < 0 ? null : new Property(new Name(name), values[index]);
	}

	public Collection<Property> getProperties() {
		List<Property> properties = new ArrayList<>(values.length);
		for (int i = 0; i < values.length; i++) {
			properties.add(new Property(new Name(featureType.getAttributeNames().get(i)), values[i]));
		}
		return properties;
	}

	@Override
	public String toString() {
		return "SimpleFeature " + id + " " + Arrays.toString(values);
	}
}
