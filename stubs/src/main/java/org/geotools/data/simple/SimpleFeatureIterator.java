// Stand-in for the outside library GeoTools (gt-main): an iterator over a feature collection that must be closed.
package org.geotools.data.simple;

import java.io.Closeable;

import org.opengis.feature.simple.SimpleFeature;

public interface SimpleFeatureIterator extends Closeable {

	boolean hasNext();

	SimpleFeature next();

	@Override
	void close();
}
