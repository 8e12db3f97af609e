// Stand-in for the outside library GeoTools (gt-main): a collection of features of one type.
package org.geotools.data.simple;

import org.opengis.feature.simple.SimpleFeatureType;

public interface SimpleFeatureCollection {

	SimpleFeatureType getSchema();

	SimpleFeatureIterator features();

	int size();
}
