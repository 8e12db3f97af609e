// Stand-in for the outside library GeoTools (gt-geopkg): reads the feature tables of a GeoPackage through sqlite-jdbc (GeoPackage binary header + WKB through JTS).
package org.geotools.geopkg;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.geotools.data.Transaction;
import org.geotools.data.simple.SimpleFeatureReader;
import org.geotools.referencing.CRS;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.filter.Filter;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class GeoPackage implements Closeable {

	private static final int[] ENVELOPE_BYTES = { 0, 32, 48, 48, 64 };

	private final Connection connection;

	public GeoPackage(File file) throws IOException {
		// A missing file is refused here, while GeoTools' GeoPackage opens a new, empty database
		// at that path, which is how GeoTools creates a GeoPackage.
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getAbsolutePath());
		}
		try {
			connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
		} catch (SQLException e) {
			throw new IOException("Cannot open GeoPackage " + file, e);
		}
	}

	/**
	 * The feature tables listed in gpkg_contents; an entry without identifier gets its table name.
	 */
	public List<FeatureEntry> features() throws IOException {
		List<FeatureEntry> entries = new ArrayList<>();
		String sql = "SELECT c.table_name, c.identifier, g.column_name, g.srs_id FROM gpkg_contents c "
				+ "JOIN gpkg_geometry_columns g ON g.table_name = c.table_name WHERE c.data_type = ? ORDER BY c.table_name";
		try (PreparedStatement ps = connection.prepareStatement(sql)) {
			ps.setString(1, "features");
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// This stub fills in only the table name, identifier, geometry column and
					// SRID. GeoTools' entries also carry the bounds, description and geometry type
					// from the GeoPackage tables.
					FeatureEntry entry = new FeatureEntry();
					entry.setTableName(rs.getString(1));
					entry.setIdentifier(rs.getString(2) != null ? rs.getString(2) : rs.getString(1));
					entry.setGeometryColumn(rs.getString(3));
					entry.setSrid(rs.getInt(4));
					entries.add(entry);
				}
			}
		} catch (SQLException e) {
			throw new IOException("Not a readable GeoPackage: " + e.getMessage(), e);
		}
		return entries;
	}

	/**
	 * Reads every row of the entry's table (filter may be null; the transaction is not used). The
	 * integer primary key becomes the feature id, every other column an attribute in table order.
	 */
	public SimpleFeatureReader reader(FeatureEntry entry, Filter filter, Transaction tx) throws IOException {
		try {
			List<String> names = new ArrayList<>();
			List<String> types = new ArrayList<>();
			String pk = null;
			try (PreparedStatement ps = connection.prepareStatement("SELECT name, type, pk FROM pragma_table_info(?) ORDER BY cid")) {
				ps.setString(1, entry.getTableName());
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						if (rs.getInt(3) > 0 && pk == null && rs.getString(2).toUpperCase(Locale.ROOT).startsWith("INT")) {
							pk = rs.getString(1);
						} else {
							names.add(rs.getString(1));
							types.add(rs.getString(2).toUpperCase(Locale.ROOT));
						}
					}
				}
			}
			if (names.isEmpty() && pk == null) {
				throw new IOException("No table " + entry.getTableName() + " in the GeoPackage");
			}
			int srid = entry.getSrid() == null ? 0 : entry.getSrid();
			SimpleFeatureType type = new SimpleFeatureType(entry.getIdentifier(), names, entry.getGeometryColumn(), crsOf(srid));
			StringBuilder sql = new StringBuilder("SELECT ").append(pk == null ? "rowid" : quote(pk));
			for (String name : names) {
				sql.append(", ").append(quote(name));
			}
			sql.append(" FROM ").append(quote(entry.getTableName()));
			PreparedStatement ps = connection.prepareStatement(sql.toString());
			ResultSet rs = ps.executeQuery();
			int geometryIndex = names.indexOf(entry.getGeometryColumn());
			GeometryFactory factory = new GeometryFactory(new PrecisionModel(), srid);
			return new SimpleFeatureReader() {
				SimpleFeature nextFeature;

				@Override
				public SimpleFeatureType getFeatureType() {
					return type;
				}

				@Override
				public boolean hasNext() throws IOException {
					try {
						while (nextFeature == null && rs.next()) {
							Object[] values = new Object[names.size()];
							for (int i = 0; i < values.length; i++) {
								values[i] = i == geometryIndex ? readGeometry(rs.getBytes(i + 2), factory) : convert(rs.getObject(i + 2), types.get(i));
							}
							SimpleFeature feature = new SimpleFeature(type.getTypeName() + "." + rs.getString(1), type, values);
							if (filter == null || filter.evaluate(feature)) {
								nextFeature = feature;
							}
						}
					} catch (SQLException | ParseException e) {
						throw new IOException(e.getMessage(), e);
					}
					return nextFeature != null;
				}

				@Override
				public SimpleFeature next() throws IOException {
					if (!hasNext()) {
						throw new NoSuchElementException();
					}
					SimpleFeature feature = nextFeature;
					nextFeature = null;
					return feature;
				}

				@Override
				public void close() throws IOException {
					try {
						ps.close();
					} catch (SQLException e) {
						throw new IOException(e);
					}
				}
			};
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	@Override
	public void close() {
		try {
			connection.close();
		} catch (SQLException e) {
			// nothing left to release
		}
	}

	private CoordinateReferenceSystem crsOf(int srid) throws SQLException {
		if (srid <= 0) {
			return null;
		}
		try (PreparedStatement ps = connection.prepareStatement(
				"SELECT organization, organization_coordsys_id, definition FROM gpkg_spatial_ref_sys WHERE srs_id = ?")) {
			ps.setInt(1, srid);
			try (ResultSet rs = ps.executeQuery()) {
				if (rs.next()) {
					try {
						if ("EPSG".equalsIgnoreCase(rs.getString(1))) {
							return CRS.decode("EPSG:" + rs.getInt(2), true);
						}
						return CRS.parseWKT(rs.getString(3));
					} catch (RuntimeException e) {
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * GeoPackage binary: "GP", version, flags (bit 0 byte order, bits 1-3 envelope kind), srs_id,
	 * envelope, then WKB.
	 */
	private static Geometry readGeometry(byte[] blob, GeometryFactory factory) throws ParseException {
		if (blob == null) {
			return null;
		}
		if (blob.length < 8 || blob[0] != 'G' || blob[1] != 'P') {
			return new WKBReader(factory).read(blob);
		}
		// Only the byte-order bit and the envelope bits of the flags are read. This stub ignores
		// the empty-geometry and extended-type bits (4 and 5) that the GeoPackage format defines,
		// and such blobs go straight to the WKB reader after the envelope.
		int flags = blob[3];
		ByteOrder order = (flags & 1) == 1 ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN;
		int srid = ByteBuffer.wrap(blob, 4, 4).order(order).getInt();
		int envelope = (flags >> 1) & 7;
		if (envelope >= ENVELOPE_BYTES.length) {
			throw new ParseException("Bad GeoPackage envelope indicator " + envelope);
		}
		Geometry geometry = new WKBReader(factory).read(Arrays.copyOfRange(blob, 8 + ENVELOPE_BYTES[envelope], blob.length));
		geometry.setSRID(srid > 0 ? srid : factory.getSRID());
		return geometry;
	}

	/**
	 * DATE, DATETIME (as UTC wall time) and BOOLEAN columns get Java types; other values stay as
	 * the driver gives them.
	 */
	private static Object convert(Object value, String declaredType) {
		try {
			if (value instanceof String && declaredType.equals("DATE")) {
				return java.sql.Date.valueOf(((String) value).substring(0, 10));
			}
			if (value instanceof String && declaredType.equals("DATETIME")) {
				return Timestamp.valueOf(OffsetDateTime.parse((String) value).withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
			}
			if (value instanceof Number && declaredType.equals("BOOLEAN")) {
				return ((Number) value).intValue() != 0;
			}
		} catch (RuntimeException e) {
			return value;
		}
		return value;
	}

	private static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
