package com.torvirix.filerunner.imports.geopackage;

import java.io.File;
import java.io.IOException;

import org.geotools.data.shapefile.ShapefileDataStore;
import org.geotools.data.simple.SimpleFeatureReader;
import org.geotools.geopkg.FeatureEntry;
import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * An ESRI shapefile (.shp with its .dbf, .prj and .cpg beside it) as one feature entry.
 */
public class EsriPackageState extends GeoState {

	private final ShapefileDataStore store;

	public EsriPackageState(File file) throws IOException {
		store = new ShapefileDataStore(file.toURI().toURL());
		SimpleFeatureType schema = store.getSchema();
		FeatureEntry entry = new FeatureEntry();
		entry.setTableName(store.getTypeNames()[0]);
		entry.setIdentifier(store.getTypeNames()[0]);
		entry.setGeometryColumn(schema.getGeometryDescriptor().getLocalName());
		// Null when the file has no .prj or its system has no EPSG code.
		entry.setSrid(CRS.lookupEpsgCode(schema.getCoordinateReferenceSystem(), true));
		featureEntries.add(entry);
	}

	@Override
	public SimpleFeatureReader getReader(FeatureEntry feature) throws IOException {
		return store.getFeatureReader();
	}

	@Override
	public void close() {
		store.dispose();
	}
}
