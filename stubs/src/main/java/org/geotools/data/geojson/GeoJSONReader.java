// Stand-in for the outside library GeoTools (gt-geojson): reads a GeoJSON file (FeatureCollection, Feature or bare geometry) through gson into features.
package org.geotools.data.geojson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.geotools.data.collection.ListFeatureCollection;
import org.geotools.data.simple.SimpleFeatureCollection;
import org.geotools.referencing.CRS;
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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class GeoJSONReader implements AutoCloseable {

	private static final String GEOMETRY_NAME = "geometry";
	private static final Pattern EPSG_CODE = Pattern.compile("EPSG:+(?:[\\d.]*:)?(\\d+)$");

	private final URL url;

	public GeoJSONReader(URL url) {
		this.url = url;
	}

	/**
	 * All features; "geometry" first, then every property name in the order first seen. The
	 * system is EPSG:4326 unless an old-style "crs" member names an EPSG code.
	 */
	public SimpleFeatureCollection getFeatures() throws IOException {
		JsonObject root;
		try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			root = JsonParser.parseReader(in).getAsJsonObject();
		} catch (JsonParseException | IllegalStateException e) {
			throw new IOException("Not a GeoJSON object: " + e.getMessage(), e);
		}
		int srid = sridOf(root);
		CoordinateReferenceSystem crs;
		try {
			crs = CRS.decode("EPSG:" + srid, true);
		} catch (RuntimeException e) {
			crs = null;
		}
		GeometryFactory factory = new GeometryFactory(new PrecisionModel(), srid);
		List<JsonObject> featureObjects = new ArrayList<>();
		String type = root.has("type") ? root.get("type").getAsString() : "";
		if (type.equals("FeatureCollection")) {
			for (JsonElement f : root.getAsJsonArray("features")) {
				featureObjects.add(f.getAsJsonObject());
			}
		} else if (type.equals("Feature")) {
			featureObjects.add(root);
		} else {
			JsonObject wrapper = new JsonObject();
			wrapper.add("geometry", root);
			featureObjects.add(wrapper);
		}
		Map<String, Integer> names = new LinkedHashMap<>();
		names.put(GEOMETRY_NAME, 0);
		for (JsonObject f : featureObjects) {
			if (f.has("properties") && f.get("properties").isJsonObject()) {
				for (String key : f.getAsJsonObject("properties").keySet()) {
					names.putIfAbsent(key, names.size());
				}
			}
		}
		String path;
		try {
			path = url.toURI().getPath();
		} catch (URISyntaxException e) {
			path = url.getPath();
		}
		String typeName = path == null ? "features" : path.replaceFirst(".*/", "").replaceFirst("(?i)\\.(geo)?json$", "");
		SimpleFeatureType schema = new SimpleFeatureType(typeName, new ArrayList<>(names.keySet()), GEOMETRY_NAME, crs);
		List<SimpleFeature> features = new ArrayList<>();
		for (JsonObject f : featureObjects) {
			Object[] values = new Object[names.size()];
			JsonElement geometry = f.get("geometry");
			values[0] = geometry == null || geometry.isJsonNull() ? null : geometry(geometry.getAsJsonObject(), factory);
			if (f.has("properties") && f.get("properties").isJsonObject()) {
				for (Map.Entry<String, JsonElement> p : f.getAsJsonObject("properties").entrySet()) {
					values[names.get(p.getKey())] = value(p.getValue());
				}
			}
			String id = f.has("id") && !f.get("id").isJsonNull() ? f.get("id").getAsString() : typeName + "." + (features.size() + 1);
			features.add(new SimpleFeature(id, schema, values));
		}
		return new ListFeatureCollection(schema, features);
	}

	/**
	 * close() has an empty body in this stub: getFeatures opens and closes its own stream on each
	 * call, so the reader holds nothing open between calls and can be read more than once.
	 */
	@Override
	public void close() {
	}

	private static int sridOf(JsonObject root) {
		if (root.has("crs") && root.get("crs").isJsonObject()) {
			JsonObject props = root.getAsJsonObject("crs").getAsJsonObject("properties");
			if (props != null && props.has("name")) {
				Matcher m = EPSG_CODE.matcher(props.get("name").getAsString().toUpperCase());
				if (m.find()) {
					return Integer.parseInt(m.group(1));
				}
			}
		}
		return 4326;
	}

	private static Object value(JsonElement e) {
		if (e.isJsonNull()) {
			return null;
		}
		if (!e.isJsonPrimitive()) {
			return e.toString();
		}
		JsonPrimitive p = e.getAsJsonPrimitive();
		if (p.isBoolean()) {
			return p.getAsBoolean();
		}
		if (p.isNumber()) {
			String text = p.getAsString();
			if (text.matches("-?\\d{1,18}")) {
				return Long.valueOf(text);
			}
			return p.getAsDouble();
		}
		return p.getAsString();
	}

	private static Geometry geometry(JsonObject g, GeometryFactory factory) throws IOException {
		String type = g.get("type").getAsString();
		if (type.equals("GeometryCollection")) {
			List<Geometry> parts = new ArrayList<>();
			for (JsonElement part : g.getAsJsonArray("geometries")) {
				parts.add(geometry(part.getAsJsonObject(), factory));
			}
			return factory.createGeometryCollection(parts.toArray(new Geometry[0]));
		}
		JsonArray c = g.getAsJsonArray("coordinates");
		switch (type) {
		case "Point":
			return c.size() == 0 ? factory.createPoint() : factory.createPoint(coordinate(c));
		case "MultiPoint":
			return factory.createMultiPointFromCoords(coordinates(c));
		case "LineString":
			return factory.createLineString(coordinates(c));
		case "MultiLineString": {
			LineString[] lines = new LineString[c.size()];
			for (int i = 0; i < lines.length; i++) {
				lines[i] = factory.createLineString(coordinates(c.get(i).getAsJsonArray()));
			}
			return factory.createMultiLineString(lines);
		}
		case "Polygon":
			return polygon(c, factory);
		case "MultiPolygon": {
			Polygon[] polygons = new Polygon[c.size()];
			for (int i = 0; i < polygons.length; i++) {
				polygons[i] = polygon(c.get(i).getAsJsonArray(), factory);
			}
			return factory.createMultiPolygon(polygons);
		}
		default:
			throw new IOException("Unknown GeoJSON geometry type: " + type);
		}
	}

	private static Polygon polygon(JsonArray rings, GeometryFactory factory) {
		if (rings.size() == 0) {
			return factory.createPolygon();
		}
		LinearRing[] holes = new LinearRing[rings.size() - 1];
		for (int i = 0; i < holes.length; i++) {
			holes[i] = factory.createLinearRing(coordinates(rings.get(i + 1).getAsJsonArray()));
		}
		return factory.createPolygon(factory.createLinearRing(coordinates(rings.get(0).getAsJsonArray())), holes);
	}

	private static Coordinate[] coordinates(JsonArray array) {
		Coordinate[] coordinates = new Coordinate[array.size()];
		for (int i = 0; i < coordinates.length; i++) {
			coordinates[i] = coordinate(array.get(i).getAsJsonArray());
		}
		return coordinates;
	}

	private static Coordinate coordinate(JsonArray xyz) {
		Coordinate c = new Coordinate(xyz.get(0).getAsDouble(), xyz.get(1).getAsDouble());
		if (xyz.size() > 2) {
			c.setZ(xyz.get(2).getAsDouble());
		}
		return c;
	}
}
