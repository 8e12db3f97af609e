// Stand-in for the outside library GeoTools (gt-main): a forward-only reader of features that must be closed.
package org.geotools.data.simple;

import java.io.Closeable;
import java.io.IOException;

import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public interface SimpleFeatureReader extends Closeable {

	SimpleFeatureType getFeatureType();

	boolean hasNext() throws IOException;

	SimpleFeature next() throws IOException;

	@Override
	void close() throws IOException;
}
