// Stand-in for the outside library GeoTools (gt-main): a feature reader over a feature iterator.
package org.geotools.data.simple;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class DelegateSimpleFeatureReader implements SimpleFeatureReader {

	private final SimpleFeatureType featureType;
	private final SimpleFeatureIterator features;

	public DelegateSimpleFeatureReader(SimpleFeatureType featureType, SimpleFeatureIterator features) {
		this.featureType = featureType;
		this.features = features;
	}

	@Override
	public SimpleFeatureType getFeatureType() {
		return featureType;
	}

	@Override
	public boolean hasNext() {
		return features.hasNext();
	}

	@Override
	public SimpleFeature next() {
		return features.next();
	}

	@Override
	public void close() {
		features.close();
	}
}
