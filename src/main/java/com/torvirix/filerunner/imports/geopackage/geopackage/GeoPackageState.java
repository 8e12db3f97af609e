/*
 * Opens a GeoPackage once in the constructor and offers all of its feature tables as entries.
 * Readers for any entry are opened against that same open package, so close must come after every
 * reader is finished with.
 */
package com.torvirix.filerunner.imports.geopackage.geopackage;

import com.torvirix.filerunner.imports.geopackage.GeoState;

import java.io.File;
import java.io.IOException;

import org.geotools.data.simple.SimpleFeatureReader;
import org.geotools.geopkg.FeatureEntry;
import org.geotools.geopkg.GeoPackage;

/**
 * The feature tables of an OGC GeoPackage (.gpkg); the package stays open until close.
 */
public class GeoPackageState extends GeoState {

	private final GeoPackage geoPackage;

	public GeoPackageState(File file) throws IOException {
		geoPackage = new GeoPackage(file);
		// If listing the tables fails, the constructor closes the package before rethrowing,
		// because no object is returned on which a caller could call close.
		try {
			featureEntries.addAll(geoPackage.features());
		} catch (IOException e) {
			geoPackage.close();
			throw e;
		}
	}

	@Override
	public SimpleFeatureReader getReader(FeatureEntry feature) throws IOException {
		// The two nulls pass no filter and no transaction, so the reader returns every feature of
		// the chosen table.
		return geoPackage.reader(feature, null, null);
	}

	@Override
	public void close() {
		geoPackage.close();
	}
}
