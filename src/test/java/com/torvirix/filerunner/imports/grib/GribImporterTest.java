/*
 * Writes NetCDF grids of temperatures with the netcdf library and imports them into SQLite, one
 * row per grid point. settings() parses the file with GribFileState, checks how its variables
 * split into coordinate and value variables, and builds the settings a preview would leave. One
 * test checks every row's values and time; the other cancels a 40000-point import at 10000 rows
 * under a time limit, so a hang on either side of the import fails the test.
 */
package com.torvirix.filerunner.imports.grib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.dbrunner.table.Column;
import com.torvirix.dbrunner.table.ColumnType;
import com.torvirix.filerunner.imports.core.ColumnSelected;
import com.torvirix.filerunner.imports.core.ImportResult;
import com.torvirix.filerunner.imports.core.RecordingStatus;
import com.torvirix.filerunner.sql.ServerDatabase;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

/**
 * Importing a NetCDF grid (written with the netcdf library) into SQLite, one row per grid point.
 */
class GribImporterTest {

	@TempDir
	File folder;

	/**
	 * A grid of temperatures over lat x lon, with a single time step when withTime.
	 */
	private File writeGrid(String name, int lats, int lons, boolean withTime) throws Exception {
		File file = new File(folder, name);
		// The file is created in define mode; dimensions, variables and attributes must all be
		// added before create().
		NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(file.getAbsolutePath(), false);
		// The time dimension has length 1, so every grid point gets the same time.
		Dimension time = withTime ? nc.addDimension("time", 1) : null;
		Dimension lat = nc.addDimension("lat", lats);
		Dimension lon = nc.addDimension("lon", lons);
		nc.addVariable("lat", DataType.FLOAT, new Dimension[] { lat });
		nc.addVariableAttribute("lat", "units", "degrees_north");
		nc.addVariable("lon", DataType.FLOAT, new Dimension[] { lon });
		nc.addVariableAttribute("lon", "units", "degrees_east");
		if (withTime) {
			nc.addVariable("time", DataType.DOUBLE, new Dimension[] { time });
			nc.addVariableAttribute("time", "units", "hours since 2024-01-01 00:00:00");
			// temp varies over time, then lat, then lon, so lon changes fastest.
			nc.addVariable("temp", DataType.FLOAT, new Dimension[] { time, lat, lon });
		} else {
			nc.addVariable("temp", DataType.FLOAT, new Dimension[] { lat, lon });
		}
		// create() leaves define mode; the writes below only work after it.
		nc.create();
		float[] latValues = new float[lats];
		for (int i = 0; i < lats; i++) {
			// Latitudes run 59, 60, … and longitudes 10, 11, …, one degree apart.
			latValues[i] = 59 + i;
		}
		float[] lonValues = new float[lons];
		for (int i = 0; i < lons; i++) {
			lonValues[i] = 10 + i;
		}
		float[] temps = new float[lats * lons];
		for (int i = 0; i < temps.length; i++) {
			// Temperatures are 1 to lats * lons in row-major order, so the point at lat index i
			// and lon index j holds i * lons + j + 1; for lat 60, lon 11 in a 2 by 3 grid that is
			// 1 * 3 + 1 + 1 = 5.
			temps[i] = i + 1;
		}
		nc.write("lat", Array.factory(latValues));
		nc.write("lon", Array.factory(lonValues));
		if (withTime) {
			// Time 6 in "hours since 2024-01-01 00:00:00" is 2024-01-01 06:00, the time every
			// imported row must carry.
			nc.write("time", Array.factory(new double[] { 6 }));
			nc.write("temp", Array.factory(DataType.FLOAT, new int[] { 1, lats, lons }, temps));
		} else {
			nc.write("temp", Array.factory(DataType.FLOAT, new int[] { lats, lons }, temps));
		}
		// Closing writes the file out so GribFileState can read it.
		nc.close();
		return file;
	}

	/**
	 * The settings the dialog and preview leave: lat, lon, the first value variable and time, as
	 * FLOAT and DATETIME columns in the order the rows come.
	 */
	private static GribSettings settings(File file, String table, boolean withTime) throws Exception {
		GribSettings settings = new GribSettings();
		settings.setTable(table);
		// The file state is closed after parsing; the chosen variables are kept in the settings
		// for the import.
		try (GribFileState state = new GribFileState(file)) {
			GribFileState.GeoVariables variables = state.parse();
			// lat, lon and time must come out as the coordinate variables and temp as the only
			// value variable, in this order, since the code below picks them by index.
			assertEquals(withTime ? List.of("lat", "lon", "time") : List.of("lat", "lon"), names(variables.latLonTime));
			assertEquals(List.of("temp"), names(variables.geos));
			settings.setLat(variables.latLonTime.get(0));
			settings.setLon(variables.latLonTime.get(1));
			// Without a time variable the time setting is null and no time column is added.
			settings.setTime(withTime ? variables.latLonTime.get(2) : null);
			settings.getGeos().add(variables.geos.get(0));
		}
		// The column order lat, lon, temp and then time is the order of the values in each row.
		List<Column> columns = new ArrayList<>(List.of(new Column("lat", ColumnType.FLOAT), new Column("lon", ColumnType.FLOAT),
				new Column("temp", ColumnType.FLOAT)));
		if (withTime) {
			columns.add(new Column("time", ColumnType.DATETIME));
		}
		settings.setDbColumns(columns);
		settings.setColumnSelected(new ColumnSelected(columns.size()));
		return settings;
	}

	private static List<String> names(List<VariableWrapper> variables) {
		return variables.stream().map(v -> v.getV().getShortName()).collect(Collectors.toList());
	}

	@Test
	void importsOneRowPerGridPoint() throws Exception {
		// A 2 by 3 grid with a time step gives 6 grid points and so 6 rows.
		File file = writeGrid("grid.nc", 2, 3, true);
		Database db = LocalServers.sqlite(new File(folder, "grid.db"));

		ImportResult result = new GribImporter(null).doImport(new ServerDatabase(db, Database.DEFAULT_DATABASE), List.of(file),
				settings(file, "grid", true), new RecordingStatus().simple());

		assertTrue(result.isSuccessful(), result.getFailureReason());
		assertEquals(6, result.getRowsImported());
		List<String> rows = RecordingStatus.rows(db, Database.DEFAULT_DATABASE,
				"SELECT lat, lon, temp, strftime('%Y-%m-%d %H:%M', time) FROM grid ORDER BY lat, lon");
		assertEquals(List.of("59.0|10.0|1.0|2024-01-01 06:00", "59.0|11.0|2.0|2024-01-01 06:00", "59.0|12.0|3.0|2024-01-01 06:00",
				"60.0|10.0|4.0|2024-01-01 06:00", "60.0|11.0|5.0|2024-01-01 06:00", "60.0|12.0|6.0|2024-01-01 06:00"), rows);
	}

	@Test
	void cancelledImportStops() throws Exception {
		// 200 by 200 is 40000 points, four times the 10000 at which the status cancels.
		File file = writeGrid("large.nc", 200, 200, false);
		Database db = LocalServers.sqlite(new File(folder, "large.db"));
		GribSettings settings = settings(file, "large", false);

		// The reader fills the queue faster than the table takes rows; both sides must stop.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> new GribImporter(null).doImport(new ServerDatabase(db, Database.DEFAULT_DATABASE),
				List.of(file), settings, new RecordingStatus("Imported 10000 rows").simple()));

		// Exactly 10000 rows remain, so the rows written before the cancelling status stay and
		// none after it.
		assertEquals(List.of("10000"), RecordingStatus.rows(db, Database.DEFAULT_DATABASE, "SELECT count(*) FROM large"));
	}
}
