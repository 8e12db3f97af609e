// Stand-in for the outside library GeoTools (gt-shapefile): reads an ESRI shapefile (.shp geometries, .dbf attributes, .prj system, .cpg charset) by hand.
package org.geotools.data.shapefile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.geotools.data.simple.SimpleFeatureReader;
import org.geotools.referencing.CRS;
import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.algorithm.PointLocation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShapefileDataStore {

	private static final String GEOMETRY_NAME = "the_geom";

	private final File shp;
	private final File dbf;
	private final String typeName;
	private final Charset charset;
	private final List<DbfField> fields = new ArrayList<>();
	private final SimpleFeatureType schema;
	private final int srid;

	public ShapefileDataStore(URL url) throws IOException {
		try {
			shp = new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Not a file: " + url, e);
		}
		if (!shp.isFile()) {
			throw new IOException("No such shapefile: " + shp);
		}
		String base = shp.getName().replaceFirst("(?i)\\.shp$", "");
		typeName = base;
		dbf = sibling(base, "dbf");
		File cpg = sibling(base, "cpg");
		charset = cpg == null ? StandardCharsets.ISO_8859_1 : charsetOf(new String(Files.readAllBytes(cpg.toPath()), StandardCharsets.US_ASCII).trim());
		File prj = sibling(base, "prj");
		CoordinateReferenceSystem crs = null;
		if (prj != null) {
			try {
				crs = CRS.parseWKT(new String(Files.readAllBytes(prj.toPath()), StandardCharsets.ISO_8859_1));
			} catch (RuntimeException e) {
				crs = null;
			}
		}
		Integer code = CRS.lookupEpsgCode(crs, true);
		srid = code == null ? 0 : code;
		List<String> names = new ArrayList<>();
		names.add(GEOMETRY_NAME);
		if (dbf != null) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(dbf)))) {
				readDbfHeader(in);
			}
			for (DbfField field : fields) {
				names.add(field.name);
			}
		}
		schema = new SimpleFeatureType(typeName, names, GEOMETRY_NAME, crs);
	}

	public String[] getTypeNames() {
		return new String[] { typeName };
	}

	/**
	 * "the_geom" first, then the .dbf fields; the CRS comes from the .prj file (null without it).
	 */
	public SimpleFeatureType getSchema() {
		return schema;
	}

	/**
	 * A new reader over all records that aren't marked deleted in the .dbf.
	 */
	public SimpleFeatureReader getFeatureReader() throws IOException {
		DataInputStream shpIn = new DataInputStream(new BufferedInputStream(new FileInputStream(shp)));
		DataInputStream dbfIn = null;
		try {
			byte[] header = new byte[100];
			shpIn.readFully(header);
			if (ByteBuffer.wrap(header).getInt() != 9994) {
				throw new IOException("Not a shapefile: " + shp);
			}
			if (dbf != null) {
				dbfIn = new DataInputStream(new BufferedInputStream(new FileInputStream(dbf)));
				readDbfHeader(dbfIn);
			}
		} catch (IOException e) {
			shpIn.close();
			if (dbfIn != null) {
				dbfIn.close();
			}
			throw e;
		}
		return new Reader(shpIn, dbfIn);
	}

	/**
	 * The body is empty in this stub, which keeps no file open between calls because the
	 * constructor closes the .dbf once it has read the header and each reader owns its own
	 * streams. The GeoTools store releases its file resources here.
	 */
	public void dispose() {
	}

	private File sibling(String base, String extension) {
		for (String ext : new String[] { extension, extension.toUpperCase() }) {
			File f = new File(shp.getParentFile(), base + "." + ext);
			if (f.isFile()) {
				return f;
			}
		}
		return null;
	}

	private static Charset charsetOf(String name) {
		String n = name.replace(" ", "");
		if (n.matches("125\\d")) {
			n = "windows-" + n;
		} else if (n.equals("65001")) {
			n = "UTF-8";
		} else if (n.matches("8859\\d+")) {
			n = "ISO-8859-" + n.substring(4);
		}
		try {
			return Charset.forName(n);
		} catch (RuntimeException e) {
			return StandardCharsets.ISO_8859_1;
		}
	}

	/**
	 * Reads the .dbf header up to the first record; fills fields on the first call.
	 */
	private void readDbfHeader(DataInputStream in) throws IOException {
		byte[] head = new byte[32];
		in.readFully(head);
		ByteBuffer bb = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		int headerLength = bb.getShort(8) & 0xffff;
		byte[] rest = new byte[headerLength - 32];
		in.readFully(rest);
		if (!fields.isEmpty()) {
			return;
		}
		for (int off = 0; off + 32 <= rest.length && rest[off] != 0x0D; off += 32) {
			int nameLength = 0;
			while (nameLength < 11 && rest[off + nameLength] != 0) {
				nameLength++;
			}
			fields.add(new DbfField(new String(rest, off, nameLength, StandardCharsets.ISO_8859_1).trim(), (char) rest[off + 11],
					rest[off + 16] & 0xff, rest[off + 17] & 0xff));
		}
	}

	private static final class DbfField {
		final String name;
		final char type;
		final int length;
		final int decimals;

		DbfField(String name, char type, int length, int decimals) {
			this.name = name;
			this.type = Character.toUpperCase(type);
			this.length = length;
			this.decimals = decimals;
		}
	}

	private final class Reader implements SimpleFeatureReader {
		private final DataInputStream shpIn;
		private final DataInputStream dbfIn;
		private final GeometryFactory factory = new GeometryFactory(new PrecisionModel(), srid);
		private final int recordLength;
		private SimpleFeature next;
		private int recordNumber;

		Reader(DataInputStream shpIn, DataInputStream dbfIn) {
			this.shpIn = shpIn;
			this.dbfIn = dbfIn;
			int length = 1;
			for (DbfField field : fields) {
				length += field.length;
			}
			this.recordLength = length;
		}

		@Override
		public SimpleFeatureType getFeatureType() {
			return schema;
		}

		@Override
		public boolean hasNext() throws IOException {
			while (next == null) {
				byte[] recordHeader = new byte[8];
				try {
					shpIn.readFully(recordHeader);
				} catch (EOFException e) {
					return false;
				}
				byte[] content = new byte[ByteBuffer.wrap(recordHeader).getInt(4) * 2];
				shpIn.readFully(content);
				recordNumber++;
				Object[] values = new Object[schema.getAttributeCount()];
				boolean deleted = false;
				if (dbfIn != null) {
					byte[] record = new byte[recordLength];
					readFully(dbfIn, record);
					deleted = record[0] == '*';
					int off = 1;
					for (int i = 0; i < fields.size(); i++) {
						DbfField field = fields.get(i);
						values[i + 1] = value(field, new String(record, off, field.length, charset).trim());
						off += field.length;
					}
				}
				if (!deleted) {
					values[0] = geometry(ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN));
					next = new SimpleFeature(typeName + "." + recordNumber, schema, values);
				}
			}
			return true;
		}

		@Override
		public SimpleFeature next() throws IOException {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			SimpleFeature feature = next;
			next = null;
			return feature;
		}

		@Override
		public void close() throws IOException {
			shpIn.close();
			if (dbfIn != null) {
				dbfIn.close();
			}
		}

		private void readFully(InputStream in, byte[] b) throws IOException {
			int read = in.readNBytes(b, 0, b.length);
			if (read < b.length) {
				throw new EOFException("The .dbf file has fewer records than the .shp file");
			}
		}

		/**
		 * Points stay points; multipoints, polylines and polygons become MultiPoint,
		 * MultiLineString and MultiPolygon (clockwise rings are shells, the others holes).
		 */
		private Geometry geometry(ByteBuffer bb) throws IOException {
			if (bb.remaining() < 4) {
				return null;
			}
			int shapeType = bb.getInt();
			int base = shapeType > 30 ? -1 : shapeType % 10;
			boolean hasZ = shapeType / 10 == 1;
			switch (base) {
			case 0:
				return null;
			case 1: {
				Coordinate c = new Coordinate(bb.getDouble(), bb.getDouble());
				if (hasZ) {
					c.setZ(bb.getDouble());
				}
				return factory.createPoint(c);
			}
			case 8: {
				bb.position(bb.position() + 32);
				Coordinate[] points = readPoints(bb, bb.getInt(), hasZ);
				return factory.createMultiPointFromCoords(points);
			}
			case 3:
			case 5: {
				bb.position(bb.position() + 32);
				int numParts = bb.getInt();
				int numPoints = bb.getInt();
				int[] starts = new int[numParts + 1];
				for (int i = 0; i < numParts; i++) {
					starts[i] = bb.getInt();
				}
				starts[numParts] = numPoints;
				Coordinate[] points = readPoints(bb, numPoints, hasZ);
				List<Coordinate[]> parts = new ArrayList<>();
				for (int i = 0; i < numParts; i++) {
					parts.add(java.util.Arrays.copyOfRange(points, starts[i], starts[i + 1]));
				}
				return base == 3 ? lines(parts) : polygons(parts);
			}
			default:
				throw new IOException("Unsupported shape type " + shapeType + " in " + shp);
			}
		}

		private Coordinate[] readPoints(ByteBuffer bb, int numPoints, boolean hasZ) {
			Coordinate[] points = new Coordinate[numPoints];
			for (int i = 0; i < numPoints; i++) {
				points[i] = new Coordinate(bb.getDouble(), bb.getDouble());
			}
			if (hasZ) {
				bb.position(bb.position() + 16);
				for (int i = 0; i < numPoints; i++) {
					points[i].setZ(bb.getDouble());
				}
			}
			return points;
		}

		private Geometry lines(List<Coordinate[]> parts) {
			List<LineString> lines = new ArrayList<>();
			for (Coordinate[] part : parts) {
				if (part.length >= 2) {
					lines.add(factory.createLineString(part));
				}
			}
			return factory.createMultiLineString(lines.toArray(new LineString[0]));
		}

		private Geometry polygons(List<Coordinate[]> parts) {
			List<LinearRing> shells = new ArrayList<>();
			List<LinearRing> holes = new ArrayList<>();
			for (Coordinate[] part : parts) {
				if (part.length > 0 && !part[0].equals2D(part[part.length - 1])) {
					part = java.util.Arrays.copyOf(part, part.length + 1);
					part[part.length - 1] = part[0].copy();
				}
				if (part.length < 4) {
					continue;
				}
				LinearRing ring = factory.createLinearRing(part);
				if (Orientation.isCCW(part)) {
					holes.add(ring);
				} else {
					shells.add(ring);
				}
			}
			List<List<LinearRing>> holesOfShell = new ArrayList<>();
			for (int i = 0; i < shells.size(); i++) {
				holesOfShell.add(new ArrayList<>());
			}
			for (LinearRing hole : holes) {
				int owner = -1;
				for (int i = 0; i < shells.size() && owner < 0; i++) {
					if (shells.get(i).getEnvelopeInternal().contains(hole.getEnvelopeInternal())
							&& PointLocation.isInRing(hole.getCoordinateN(0), shells.get(i).getCoordinates())) {
						owner = i;
					}
				}
				if (owner < 0) {
					shells.add(hole);
					holesOfShell.add(new ArrayList<>());
				} else {
					holesOfShell.get(owner).add(hole);
				}
			}
			Polygon[] polygons = new Polygon[shells.size()];
			for (int i = 0; i < polygons.length; i++) {
				polygons[i] = factory.createPolygon(shells.get(i), holesOfShell.get(i).toArray(new LinearRing[0]));
			}
			return factory.createMultiPolygon(polygons);
		}

		/**
		 * C text, N/F numbers (Integer, Long or Double by width and decimals), D dates, L
		 * booleans; blanks are null.
		 */
		private Object value(DbfField field, String text) {
			if (text.isEmpty() && field.type != 'C') {
				return null;
			}
			try {
				switch (field.type) {
				case 'N':
				case 'F':
					if (field.decimals == 0 && field.type == 'N') {
						return field.length < 10 ? (Object) Integer.valueOf(text) : (Object) Long.valueOf(text);
					}
					return Double.valueOf(text);
				case 'D':
					return java.sql.Date.valueOf(text.substring(0, 4) + "-" + text.substring(4, 6) + "-" + text.substring(6, 8));
				case 'L':
					return "TtYy".indexOf(text.charAt(0)) >= 0 ? Boolean.TRUE : "FfNn".indexOf(text.charAt(0)) >= 0 ? Boolean.FALSE : null;
				default:
					return text;
				}
			} catch (RuntimeException e) {
				try {
					return field.type == 'N' ? Double.valueOf(text) : null;
				} catch (NumberFormatException e2) {
					return null;
				}
			}
		}
	}
}
