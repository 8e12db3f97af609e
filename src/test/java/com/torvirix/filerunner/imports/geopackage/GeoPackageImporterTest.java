/*
 * Builds a minimal GeoPackage by hand through the SQLite JDBC driver and a one-feature GeoJSON
 * file, imports the single layer of each into an SQLite database and checks the stored geometries
 * and properties. importLayer builds the settings and runs the importer for either source. The
 * GeoPackage layer keeps its coordinates; the GeoJSON layer is reprojected to EPSG 3857, and its
 * coordinates are checked against the Web Mercator formulas.
 */
package com.torvirix.filerunner.imports.geopackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.filerunner.imports.core.ColumnSelected;
import com.torvirix.filerunner.imports.core.ImportResult;
import com.torvirix.filerunner.imports.core.RecordingStatus;
import com.torvirix.filerunner.imports.geopackage.geojson.GeoJSONState;
import com.torvirix.filerunner.imports.geopackage.geopackage.GeoPackageState;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.view.core.TextListItem;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.geotools.geopkg.FeatureEntry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

/**
 * Importing the layer of a GeoPackage and of a GeoJSON file into SQLite, the second reprojected
 * from WGS84 to Web Mercator.
 */
class GeoPackageImporterTest {

	/**
	 * Not static, so each test gets its own folder.
	 */
	@TempDir
	File folder;

	@Test
	void importsGeoPackageAndGeoJsonLayers() throws Exception {
		File gpkg = new File(folder, "places.gpkg");
		// Opening a JDBC connection on the path creates an empty SQLite file, and these statements
		// fill it with the tables that describe the GeoPackage layer.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + gpkg.getAbsolutePath()); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT, srs_id INTEGER PRIMARY KEY, organization TEXT, "
					+ "organization_coordsys_id INTEGER, definition TEXT, description TEXT)");
			// The layer's spatial reference id 4326 must be present here, since
			// gpkg_geometry_columns points to it.
			s.execute("INSERT INTO gpkg_spatial_ref_sys VALUES ('WGS 84', 4326, 'EPSG', 4326, 'undefined', NULL)");
			s.execute("CREATE TABLE gpkg_contents (table_name TEXT PRIMARY KEY, data_type TEXT, identifier TEXT)");
			s.execute("INSERT INTO gpkg_contents VALUES ('places', 'features', 'places')");
			s.execute("CREATE TABLE gpkg_geometry_columns (table_name TEXT, column_name TEXT, geometry_type_name TEXT, srs_id INTEGER, z INTEGER, m INTEGER)");
			s.execute("INSERT INTO gpkg_geometry_columns VALUES ('places', 'geom', 'POINT', 4326, 0, 0)");
			// fid is left out of the inserts, so SQLite numbers the features 1 and 2.
			s.execute("CREATE TABLE places (fid INTEGER PRIMARY KEY AUTOINCREMENT, geom BLOB, name TEXT, pop INTEGER)");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO places (geom, name, pop) VALUES (?, ?, ?)")) {
				Object[][] places = { { 18.0, 59.0, "Stockholm", 975000 }, { 11.5, 57.5, "Göteborg", 600000 } };
				for (Object[] p : places) {
					// Each geometry is stored as a GeoPackage blob built by gpkgPoint from
					// longitude and latitude.
					ps.setBytes(1, gpkgPoint((Double) p[0], (Double) p[1]));
					ps.setString(2, (String) p[2]);
					ps.setInt(3, (Integer) p[3]);
					ps.executeUpdate();
				}
			}
		}
		File json = new File(folder, "places.geojson");
		Files.write(json.toPath(), ("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\","
				+ "\"coordinates\":[18.0,59.0]},\"properties\":{\"name\":\"Stockholm\",\"pop\":975000}}]}").getBytes(StandardCharsets.UTF_8));
		Database db = LocalServers.sqlite(new File(folder, "geo.db"));

		ImportResult result;
		// The state is closed when the block ends, after the import has read from it.
		try (GeoState state = new GeoPackageState(gpkg)) {
			// The value -1 with "Keep original" leaves the coordinates as they are, as the
			// expected POINT (18 59) shows.
			result = importLayer(db, gpkg, state, "gpkg_places", List.of("geom", "name", "pop"), new TextListItem<>(-1, "Keep original"));
		}
		assertTrue(result.isSuccessful(), result.getFailureReason());
		assertEquals(2, result.getRowsImported());
		// ORDER BY name puts Göteborg first; typeof(pop) shows that the INT column stored a SQLite
		// integer, and geom reads back as WKT text.
		assertEquals(List.of("POINT (11.5 57.5)|Göteborg|600000|integer", "POINT (18 59)|Stockholm|975000|integer"),
				RecordingStatus.rows(db, Database.DEFAULT_DATABASE, "SELECT geom, name, pop, typeof(pop) FROM gpkg_places ORDER BY name"));

		try (GeoState state = new GeoJSONState(json)) {
			// A GeoJSON layer exposes its geometry as "geometry", where the GeoPackage layer used
			// its column name "geom".
			result = importLayer(db, json, state, "json_places", List.of("geometry", "name", "pop"), new TextListItem<>(3857, "Web Mercator / 3857"));
		}
		assertTrue(result.isSuccessful(), result.getFailureReason());
		List<String> rows = RecordingStatus.rows(db, Database.DEFAULT_DATABASE, "SELECT geometry, name, pop FROM json_places");
		assertEquals(1, rows.size());
		// String.split takes a regular expression, so the pipe has to be escaped.
		String[] row = rows.get(0).split("\\|");
		Coordinate c = new WKTReader().read(row[0]).getCoordinate();
		// Web Mercator: x = R * lon, y = R * ln(tan(pi/4 + lat/2)), R = 6378137 m
		assertEquals(6378137 * Math.toRadians(18), c.x, 0.01);
		assertEquals(6378137 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(59) / 2)), c.y, 0.01);
		assertEquals("Stockholm|975000", row[1] + "|" + row[2]);
	}

	/**
	 * Imports the file's only layer with the settings the dialog and preview leave: every
	 * property as a column, "pop" typed INT.
	 */
	private static ImportResult importLayer(Database db, File file, GeoState state, String table, List<String> properties,
			TextListItem<Integer> reproject) {
		// Both files hold a single layer, so the first feature entry is the one to import.
		FeatureEntry entry = state.getFeatureEntries().get(0);
		GeoSettings settings = new GeoSettings();
		settings.setFeatureEntry(entry);
		settings.setTable(table);
		settings.setSridReproject(reproject);
		List<Column> columns = new ArrayList<>();
		for (String p : properties) {
			// Only "pop" is typed INT; the geometry and "name" columns are TEXT.
			columns.add(new Column(p, p.equals("pop") ? ColumnType.INT : ColumnType.TEXT));
		}
		settings.setDbColumns(columns);
		settings.setColumnSelected(new ColumnSelected(columns.size()));
		// The importer takes a list of files but gets just one here, and the simple() handle never
		// cancels since no message is set to match.
		return new GeoPackageImporter(null).doImport(new ServerDatabase(db, Database.DEFAULT_DATABASE), List.of(file), settings,
				new RecordingStatus().simple());
	}

	/**
	 * GeoPackage geometry: "GP", version 0, flags 1 (little endian, no envelope), srs id, WKB.
	 */
	private static byte[] gpkgPoint(double x, double y) {
		// A 2D point in little-endian WKB is 21 bytes: a byte-order byte, a 4-byte type and two
		// 8-byte doubles.
		Point point = new GeometryFactory().createPoint(new Coordinate(x, y));
		byte[] wkb = new WKBWriter(2, ByteOrderValues.LITTLE_ENDIAN).write(point);
		// The 8-byte header is the two magic bytes, version, flags and a 4-byte srs id, so a point
		// blob is 8 + 21 = 29 bytes.
		return ByteBuffer.allocate(8 + wkb.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 'G').put((byte) 'P').put((byte) 0).put((byte) 1)
				.putInt(4326).put(wkb).array();
	}
}
