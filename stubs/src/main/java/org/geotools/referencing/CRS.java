// Stand-in for the outside library GeoTools (gt-referencing): EPSG look-up, WKT parsing and transforms for geographic, web mercator and transverse mercator systems by plain formulas; every datum is taken as WGS84.
package org.geotools.referencing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public final class CRS {

	private static final double WGS84_A = 6378137.0;
	private static final double WGS84_F = 1 / 298.257223563;
	private static final double GRS80_F = 1 / 298.257222101;

	private CRS() {
	}

	/**
	 * Accepts "EPSG:n" (and "CRS:84"); axis order is always longitude first.
	 */
	public static CoordinateReferenceSystem decode(String code, boolean longitudeFirst) {
		// The longitudeFirst argument is ignored, and a code that is not found throws
		// IllegalArgumentException. GeoTools gives latitude-first axes for EPSG:4326 when
		// longitudeFirst is false, and throws its checked NoSuchAuthorityCodeException for unknown
		// codes.
		String c = code.trim().toUpperCase(Locale.ROOT);
		if (c.equals("CRS:84")) {
			return byCode(4326);
		}
		int colon = c.lastIndexOf(':');
		if (!c.startsWith("EPSG") || colon < 0) {
			throw new IllegalArgumentException("Unknown authority in code: " + code);
		}
		Crs crs = byCode(Integer.parseInt(c.substring(colon + 1).trim()));
		if (crs == null) {
			throw new IllegalArgumentException("No code \"" + code + "\" from authority \"EPSG\" found");
		}
		return crs;
	}

	/**
	 * Reads a WKT1 definition (as in a .prj file or gpkg_spatial_ref_sys).
	 */
	public static CoordinateReferenceSystem parseWKT(String wkt) {
		Node root = new WktParser(wkt).node();
		Node authority = root.child("AUTHORITY");
		Integer code = null;
		if (authority != null && "EPSG".equalsIgnoreCase(authority.text(0))) {
			code = Integer.valueOf(authority.text(1).trim());
			Crs known = byCode(code);
			if (known != null) {
				return known;
			}
		}
		String name = root.text(0);
		Node geo = root.name.equals("GEOGCS") ? root : root.child("GEOGCS");
		double a = WGS84_A;
		double f = WGS84_F;
		Node spheroid = geo == null || geo.child("DATUM") == null ? null : geo.child("DATUM").child("SPHEROID");
		if (spheroid != null) {
			a = spheroid.number(1);
			double inverseFlattening = spheroid.number(2);
			f = inverseFlattening == 0 ? 0 : 1 / inverseFlattening;
		}
		if (root.name.equals("GEOGCS")) {
			return Crs.geographic(code, name);
		}
		// Unsupported input throws IllegalArgumentException here, where GeoTools throws its
		// checked FactoryException.
		if (!root.name.equals("PROJCS") || root.child("PROJECTION") == null) {
			throw new IllegalArgumentException("Unsupported coordinate system: " + root.name);
		}
		String projection = root.child("PROJECTION").text(0).toLowerCase(Locale.ROOT);
		Map<String, Double> params = new HashMap<>();
		for (Node p : root.children("PARAMETER")) {
			params.put(p.text(0).toLowerCase(Locale.ROOT), p.number(1));
		}
		Node unitNode = root.child("UNIT");
		double unit = unitNode == null ? 1 : unitNode.number(1);
		if (projection.contains("transverse_mercator")) {
			return Crs.transverseMercator(code, name, a, f, params.getOrDefault("central_meridian", 0.0),
					params.getOrDefault("latitude_of_origin", 0.0), params.getOrDefault("scale_factor", 1.0),
					params.getOrDefault("false_easting", 0.0) * unit, params.getOrDefault("false_northing", 0.0) * unit, unit);
		}
		if (projection.contains("mercator") && (projection.contains("auxiliary") || projection.contains("pseudo") || projection.contains("popular"))) {
			return Crs.webMercator(code, name);
		}
		throw new IllegalArgumentException("Unsupported projection: " + projection);
	}

	public static MathTransform findMathTransform(CoordinateReferenceSystem sourceCRS, CoordinateReferenceSystem targetCRS) {
		return findMathTransform(sourceCRS, targetCRS, false);
	}

	/**
	 * Datum shifts are not applied (every datum counts as WGS84), so lenient changes nothing.
	 */
	public static MathTransform findMathTransform(CoordinateReferenceSystem sourceCRS, CoordinateReferenceSystem targetCRS, boolean lenient) {
		// Only systems made by this class can be transformed, and the error is an
		// IllegalArgumentException rather than the FactoryException GeoTools throws.
		if (!(sourceCRS instanceof Crs) || !(targetCRS instanceof Crs)) {
			throw new IllegalArgumentException("No transform from " + sourceCRS + " to " + targetCRS);
		}
		return new Transform((Crs) sourceCRS, (Crs) targetCRS);
	}

	/**
	 * The EPSG code of the system; with fullScan a system read from WKT without a code is matched
	 * against the known codes by its parameters. Null when none fits.
	 */
	public static Integer lookupEpsgCode(CoordinateReferenceSystem crs, boolean fullScan) {
		if (!(crs instanceof Crs)) {
			return null;
		}
		Crs c = (Crs) crs;
		if (c.code != null || !fullScan) {
			return c.code;
		}
		// With fullScan, only this short list of codes is tried. GeoTools compares against its
		// whole EPSG database instead.
		List<Integer> candidates = new ArrayList<>();
		if (c.name != null && c.name.toUpperCase(Locale.ROOT).contains("SWEREF")) {
			candidates.add(3006);
		}
		candidates.add(4326);
		candidates.add(3857);
		for (int zone = 1; zone <= 60; zone++) {
			candidates.add(32600 + zone);
			candidates.add(32700 + zone);
		}
		for (int zone = 28; zone <= 38; zone++) {
			candidates.add(25800 + zone);
		}
		for (int zone = 1; zone <= 23; zone++) {
			candidates.add(26900 + zone);
		}
		candidates.add(3006);
		for (Integer candidate : candidates) {
			if (c.sameAs(byCode(candidate))) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * The EPSG code of the system a transform from findMathTransform leads to, 0 if unknown.
	 */
	public static int getTargetSrid(MathTransform transform) {
		if (transform instanceof Transform) {
			Integer code = lookupEpsgCode(((Transform) transform).target, true);
			return code == null ? 0 : code;
		}
		return 0;
	}

	/**
	 * Only these few EPSG codes are known here, while GeoTools resolves the full EPSG database.
	 * Any other code gives null.
	 */
	private static Crs byCode(int epsg) {
		switch (epsg) {
		case 4326:
			return Crs.geographic(epsg, "WGS 84");
		case 4258:
			return Crs.geographic(epsg, "ETRS89");
		case 4269:
			return Crs.geographic(epsg, "NAD83");
		case 4619:
			return Crs.geographic(epsg, "SWEREF99");
		case 3857:
		case 3785:
		case 900913:
			return Crs.webMercator(epsg, "WGS 84 / Pseudo-Mercator");
		case 3006:
			return Crs.transverseMercator(epsg, "SWEREF99 TM", WGS84_A, GRS80_F, 15, 0, 0.9996, 500000, 0, 1);
		default:
			break;
		}
		if (epsg > 32600 && epsg <= 32660) {
			return utm(epsg, "WGS 84 / UTM zone " + (epsg - 32600) + "N", WGS84_F, epsg - 32600, false);
		}
		if (epsg > 32700 && epsg <= 32760) {
			return utm(epsg, "WGS 84 / UTM zone " + (epsg - 32700) + "S", WGS84_F, epsg - 32700, true);
		}
		if (epsg >= 25828 && epsg <= 25838) {
			return utm(epsg, "ETRS89 / UTM zone " + (epsg - 25800) + "N", GRS80_F, epsg - 25800, false);
		}
		if (epsg > 26900 && epsg <= 26923) {
			return utm(epsg, "NAD83 / UTM zone " + (epsg - 26900) + "N", GRS80_F, epsg - 26900, false);
		}
		return null;
	}

	private static Crs utm(int epsg, String name, double f, int zone, boolean south) {
		return Crs.transverseMercator(epsg, name, WGS84_A, f, zone * 6 - 183, 0, 0.9996, 500000, south ? 10000000 : 0, 1);
	}

	private static final class Transform implements MathTransform {
		private final Crs source;
		private final Crs target;

		Transform(Crs source, Crs target) {
			this.source = source;
			this.target = target;
		}

		@Override
		public void transform(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts) {
			double[] in = java.util.Arrays.copyOfRange(srcPts, srcOff, srcOff + numPts * 2);
			double[] p = new double[2];
			for (int i = 0; i < numPts; i++) {
				p[0] = in[2 * i];
				p[1] = in[2 * i + 1];
				if (!source.sameAs(target)) {
					source.toGeographic(p);
					target.fromGeographic(p);
				}
				dstPts[dstOff + 2 * i] = p[0];
				dstPts[dstOff + 2 * i + 1] = p[1];
			}
		}
	}

	private static final class Crs implements CoordinateReferenceSystem {
		private enum Kind {
			GEOGRAPHIC, WEB_MERCATOR, TRANSVERSE_MERCATOR
		}

		private static final double MAX_MERCATOR_LATITUDE = 85.0511287798066;

		final Kind kind;
		final Integer code;
		final String name;
		// transverse mercator parameters; angles in degrees, distances in metres
		double a, f, lon0, lat0, k0, fe, fn, unit;
		private double aRoof, m0;
		private double e2A, e2B, e2C, e2D, invA, invB, invC, invD;
		private final double[] beta = new double[4];
		private final double[] delta = new double[4];

		private Crs(Kind kind, Integer code, String name) {
			this.kind = kind;
			this.code = code;
			this.name = name;
		}

		static Crs geographic(Integer code, String name) {
			return new Crs(Kind.GEOGRAPHIC, code, name);
		}

		static Crs webMercator(Integer code, String name) {
			return new Crs(Kind.WEB_MERCATOR, code, name);
		}

		/**
		 * Gauss-Krüger series (fourth order in the third flattening).
		 */
		static Crs transverseMercator(Integer code, String name, double a, double f, double lon0, double lat0, double k0, double fe, double fn, double unit) {
			Crs c = new Crs(Kind.TRANSVERSE_MERCATOR, code, name);
			c.a = a;
			c.f = f;
			c.lon0 = lon0;
			c.lat0 = lat0;
			c.k0 = k0;
			c.fe = fe;
			c.fn = fn;
			c.unit = unit;
			double e2 = f * (2 - f);
			double n = f / (2 - f);
			double n2 = n * n, n3 = n2 * n, n4 = n3 * n;
			c.aRoof = a / (1 + n) * (1 + n2 / 4 + n4 / 64);
			c.e2A = e2;
			c.e2B = (5 * e2 * e2 - e2 * e2 * e2) / 6;
			c.e2C = (104 * Math.pow(e2, 3) - 45 * Math.pow(e2, 4)) / 120;
			c.e2D = 1237 * Math.pow(e2, 4) / 1260;
			c.invA = e2 + e2 * e2 + Math.pow(e2, 3) + Math.pow(e2, 4);
			c.invB = -(7 * e2 * e2 + 17 * Math.pow(e2, 3) + 30 * Math.pow(e2, 4)) / 6;
			c.invC = (224 * Math.pow(e2, 3) + 889 * Math.pow(e2, 4)) / 120;
			c.invD = -4279 * Math.pow(e2, 4) / 1260;
			c.beta[0] = n / 2 - 2 * n2 / 3 + 5 * n3 / 16 + 41 * n4 / 180;
			c.beta[1] = 13 * n2 / 48 - 3 * n3 / 5 + 557 * n4 / 1440;
			c.beta[2] = 61 * n3 / 240 - 103 * n4 / 140;
			c.beta[3] = 49561 * n4 / 161280;
			c.delta[0] = n / 2 - 2 * n2 / 3 + 37 * n3 / 96 - n4 / 360;
			c.delta[1] = n2 / 48 + n3 / 15 - 437 * n4 / 1440;
			c.delta[2] = 17 * n3 / 480 - 37 * n4 / 840;
			c.delta[3] = 4397 * n4 / 161280;
			double[] origin = { lon0, lat0 };
			c.m0 = 0;
			c.fromGeographic(origin);
			c.m0 = origin[1] * unit - fn;
			return c;
		}

		/**
		 * (x, y) of this system to (longitude, latitude) in degrees, in place.
		 */
		void toGeographic(double[] p) {
			switch (kind) {
			case WEB_MERCATOR:
				p[0] = Math.toDegrees(p[0] / WGS84_A);
				p[1] = Math.toDegrees(2 * Math.atan(Math.exp(p[1] / WGS84_A)) - Math.PI / 2);
				break;
			case TRANSVERSE_MERCATOR: {
				double xi = (p[1] * unit - fn + m0) / (k0 * aRoof);
				double eta = (p[0] * unit - fe) / (k0 * aRoof);
				double xiP = xi;
				double etaP = eta;
				for (int i = 0; i < 4; i++) {
					int j = 2 * (i + 1);
					xiP -= delta[i] * Math.sin(j * xi) * Math.cosh(j * eta);
					etaP -= delta[i] * Math.cos(j * xi) * Math.sinh(j * eta);
				}
				double phiStar = Math.asin(Math.sin(xiP) / Math.cosh(etaP));
				double dl = Math.atan2(Math.sinh(etaP), Math.cos(xiP));
				double s = Math.sin(phiStar);
				double s2 = s * s;
				double phi = phiStar + s * Math.cos(phiStar) * (invA + invB * s2 + invC * s2 * s2 + invD * s2 * s2 * s2);
				p[0] = lon0 + Math.toDegrees(dl);
				p[1] = Math.toDegrees(phi);
				break;
			}
			default:
				break;
			}
		}

		/**
		 * (longitude, latitude) in degrees to (x, y) of this system, in place.
		 */
		void fromGeographic(double[] p) {
			switch (kind) {
			case WEB_MERCATOR: {
				double lat = Math.max(-MAX_MERCATOR_LATITUDE, Math.min(MAX_MERCATOR_LATITUDE, p[1]));
				p[0] = WGS84_A * Math.toRadians(p[0]);
				p[1] = WGS84_A * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
				break;
			}
			case TRANSVERSE_MERCATOR: {
				double phi = Math.toRadians(p[1]);
				double dl = Math.toRadians(Math.IEEEremainder(p[0] - lon0, 360));
				double s = Math.sin(phi);
				double s2 = s * s;
				double phiStar = phi - s * Math.cos(phi) * (e2A + e2B * s2 + e2C * s2 * s2 + e2D * s2 * s2 * s2);
				double xiP = Math.atan2(Math.tan(phiStar), Math.cos(dl));
				double t = Math.cos(phiStar) * Math.sin(dl);
				double etaP = 0.5 * Math.log((1 + t) / (1 - t));
				double x = xiP;
				double y = etaP;
				for (int i = 0; i < 4; i++) {
					int j = 2 * (i + 1);
					x += beta[i] * Math.sin(j * xiP) * Math.cosh(j * etaP);
					y += beta[i] * Math.cos(j * xiP) * Math.sinh(j * etaP);
				}
				p[0] = (k0 * aRoof * y + fe) / unit;
				p[1] = (k0 * aRoof * x - m0 + fn) / unit;
				break;
			}
			default:
				break;
			}
		}

		boolean sameAs(Crs o) {
			if (o == null || o.kind != kind) {
				return false;
			}
			if (kind != Kind.TRANSVERSE_MERCATOR) {
				return true;
			}
			return close(a, o.a) && Math.abs(f - o.f) < 1e-9 && close(lon0, o.lon0) && close(lat0, o.lat0) && close(k0, o.k0)
					&& close(fe, o.fe) && close(fn, o.fn) && close(unit, o.unit);
		}

		private static boolean close(double x, double y) {
			return Math.abs(x - y) <= 1e-7 * Math.max(1, Math.abs(x));
		}

		@Override
		public String toString() {
			return code != null ? "EPSG:" + code + " " + name : name;
		}
	}

	/**
	 * A WKT element: KEYWORD[arg, ...] where each arg is a quoted text, a number, a bare word or
	 * an element.
	 */
	private static final class Node {
		final String name;
		final List<Object> args = new ArrayList<>();

		Node(String name) {
			this.name = name;
		}

		Node child(String childName) {
			List<Node> found = children(childName);
			return found.isEmpty() ? null : found.get(0);
		}

		List<Node> children(String childName) {
			List<Node> found = new ArrayList<>();
			for (Object arg : args) {
				if (arg instanceof Node && ((Node) arg).name.equalsIgnoreCase(childName)) {
					found.add((Node) arg);
				}
			}
			return found;
		}

		String text(int index) {
			return index < args.size() ? String.valueOf(args.get(index)) : "";
		}

		double number(int index) {
			Object arg = index < args.size() ? args.get(index) : null;
			return arg instanceof Double ? (Double) arg : Double.parseDouble(String.valueOf(arg));
		}
	}

	private static final class WktParser {
		private final String s;
		private int pos;

		WktParser(String s) {
			this.s = s;
		}

		Node node() {
			Node node = new Node(word().toUpperCase(Locale.ROOT));
			skipSpace();
			char open = s.charAt(pos++);
			if (open != '[' && open != '(') {
				throw new IllegalArgumentException("Bad WKT at " + pos + ": " + s);
			}
			while (true) {
				skipSpace();
				char c = s.charAt(pos);
				if (c == ']' || c == ')') {
					pos++;
					return node;
				}
				if (c == ',') {
					pos++;
					continue;
				}
				if (c == '"') {
					int end = s.indexOf('"', pos + 1);
					node.args.add(s.substring(pos + 1, end));
					pos = end + 1;
				} else if (Character.isDigit(c) || c == '-' || c == '+' || c == '.') {
					int start = pos;
					while (pos < s.length() && "0123456789+-.eE".indexOf(s.charAt(pos)) >= 0) {
						pos++;
					}
					node.args.add(Double.valueOf(s.substring(start, pos)));
				} else {
					int start = pos;
					String w = word();
					skipSpace();
					if (pos < s.length() && (s.charAt(pos) == '[' || s.charAt(pos) == '(')) {
						pos = start;
						node.args.add(node());
					} else {
						node.args.add(w);
					}
				}
			}
		}

		private String word() {
			skipSpace();
			int start = pos;
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_')) {
				pos++;
			}
			return s.substring(start, pos);
		}

		private void skipSpace() {
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
				pos++;
			}
		}
	}
}
