// Stand-in for the outside library GeoTools (gt-main): builds features from values added in attribute order.
package org.geotools.feature.simple;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class SimpleFeatureBuilder {

	private static final AtomicLong NEXT_ID = new AtomicLong();

	private final SimpleFeatureType featureType;
	private final List<Object> values = new ArrayList<>();

	public SimpleFeatureBuilder(SimpleFeatureType featureType) {
		this.featureType = featureType;
	}

	public void add(Object value) {
		values.add(value);
	}

	/**
	 * Takes the values added since the last build (missing ones are null); a null id gets a
	 * generated one.
	 */
	public SimpleFeature buildFeature(String id) {
		SimpleFeature feature = new SimpleFeature(id != null ? id : "fid-" + NEXT_ID.incrementAndGet(), featureType, values.toArray());
		values.clear();
		return feature;
	}
}
