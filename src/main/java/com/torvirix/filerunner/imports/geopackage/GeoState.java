/*
 * Common base for the file-format readers: subclasses fill featureEntries with the layers found
 * and open a feature reader per entry, and callers close them through try-with-resources.
 */
package com.torvirix.filerunner.imports.geopackage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.geotools.data.simple.SimpleFeatureReader;
import org.geotools.geopkg.FeatureEntry;

public abstract class GeoState implements Closeable {
	
	protected final List<FeatureEntry> featureEntries = new ArrayList<>();
	
	public abstract SimpleFeatureReader getReader(FeatureEntry feature) throws Exception;

	public List<FeatureEntry> getFeatureEntries() {
		return featureEntries;
	}
	


}
