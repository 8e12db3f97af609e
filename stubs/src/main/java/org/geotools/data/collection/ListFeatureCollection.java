// Stand-in for the outside library GeoTools (gt-main): a feature collection that is a live view over a list.
package org.geotools.data.collection;

import java.util.Iterator;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureIterator;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;

public class ListFeatureCollection implements SimpleFeatureCollection {

	private final SimpleFeatureType schema;
	private final List<SimpleFeature> list;

	public ListFeatureCollection(SimpleFeatureType schema, List<SimpleFeature> list) {
		this.schema = schema;
		this.list = list;
	}

	@Override
	public SimpleFeatureType getSchema() {
		return schema;
	}

	@Override
	public SimpleFeatureIterator features() {
		Iterator<SimpleFeature> it = list.iterator();
		return new SimpleFeatureIterator() {
			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public SimpleFeature next() {
				return it.next();
			}

			@Override
			public void close() {
			}
		};
	}

	@Override
	public int size() {
		return list.size();
	}
}
