/*
 * Loads a GeoJSON file into memory when constructed and describes it as one FeatureEntry, whose
 * table name and identifier are both the schema's type name. Each getReader call builds a fresh
 * reader over that in-memory collection. No file handle is kept open after the constructor, which
 * is why close does nothing.
 */
package com.torvirix.filerunner.imports.geopackage.geojson;

import com.torvirix.filerunner.imports.geopackage.GeoState;

import java.io.File;
import java.io.IOException;

import org.geotools.data.geojson.GeoJSONReader;
import org.geotools.data.simple.DelegateSimpleFeatureReader;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.data.simple.SimpleFeatureReader;
import org.geotools.geopkg.FeatureEntry;
import org.geotools.referencing.CRS;
import org.opengis.feature.simple.SimpleFeatureType;

/**
 * A GeoJSON file as one feature entry. The file is read once when opened; each reader walks the
 * features read then.
 */
public class GeoJSONState extends GeoState {

	private final SimpleFeatureCollection features;

	public GeoJSONState(File file) throws IOException {
		// Try-with-resources closes the GeoJSON reader as soon as getFeatures returns, whether or
		// not that call throws.
		try (GeoJSONReader reader = new GeoJSONReader(file.toURI().toURL())) {
			features = reader.getFeatures();
		}
		SimpleFeatureType schema = features.getSchema();
		FeatureEntry entry = new FeatureEntry();
		entry.setTableName(schema.getTypeName());
		entry.setIdentifier(schema.getTypeName());
		entry.setGeometryColumn(schema.getGeometryDescriptor().getLocalName());
		// With full scan true, every EPSG code is compared when there is no direct match; if none
		// fits, the SRID is set to null.
		entry.setSrid(CRS.lookupEpsgCode(schema.getCoordinateReferenceSystem(), true));
		featureEntries.add(entry);
	}

	@Override
	public SimpleFeatureReader getReader(FeatureEntry feature) {
		// The feature argument is not used because there is only one entry. Each call opens a new
		// iterator over the same collection, so two readers do not share a position.
		return new DelegateSimpleFeatureReader(features.getSchema(), features.features());
	}

	@Override
	public void close() {
	}
}
