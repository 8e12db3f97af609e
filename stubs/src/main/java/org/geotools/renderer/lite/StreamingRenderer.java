// Stand-in for the outside library GeoTools (gt-render): a plain Java2D renderer of feature layers (points as marks or icons, lines, polygons, labels) with reprojection to the map's system.
package org.geotools.renderer.lite;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;

import org.geotools.data.simple.SimpleFeatureIterator;
import org.geotools.geometry.jts.JTS;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.geotools.map.FeatureLayer;
import org.geotools.map.Layer;
import org.geotools.map.MapContent;
import org.geotools.referencing.CRS;
import org.geotools.styling.AnchorPoint;
import org.geotools.styling.Displacement;
import org.geotools.styling.ExternalGraphic;
import org.geotools.styling.Fill;
import org.geotools.styling.Font;
import org.geotools.styling.Graphic;
import org.geotools.styling.LineSymbolizer;
import org.geotools.styling.Mark;
import org.geotools.styling.PointPlacement;
import org.geotools.styling.PointSymbolizer;
import org.geotools.styling.PolygonSymbolizer;
import org.geotools.styling.Stroke;
import org.geotools.styling.Symbolizer;
import org.geotools.styling.TextSymbolizer;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Lineal;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.Polygonal;
import org.locationtech.jts.linearref.LengthIndexedLine;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.filter.expression.Expression;
import org.opengis.referencing.crs.CoordinateReferenceSystem;
import org.opengis.referencing.operation.MathTransform;

public class StreamingRenderer {

	private static final double WEB_MERCATOR_WORLD_WIDTH = 2 * Math.PI * 6378137.0;
	private static final int MAX_WORLD_COPIES = 16;

	private MapContent mapContent;
	private Map<?, ?> hints = Collections.emptyMap();
	private volatile boolean stopped;

	/**
	 * Reads "continuousMapWrapping" (draw copies of features in every wrapped world on screen).
	 */
	public void setRendererHints(Map<?, ?> hints) {
		this.hints = hints == null ? Collections.emptyMap() : hints;
	}

	public void setMapContent(MapContent mapContent) {
		this.mapContent = mapContent;
	}

	/**
	 * Makes a running paint return early.
	 */
	public void stopRendering() {
		stopped = true;
	}

	/**
	 * Draws the feature layers in order, labels last; each feature's geometry is reprojected from
	 * its type's system to mapArea's (features without a known system are drawn as they are).
	 * Returns when done.
	 */
	public void paint(Graphics2D graphics, Rectangle paintArea, ReferencedEnvelope mapArea, AffineTransform worldToScreen) {
		stopped = false;
		if (mapContent == null) {
			return;
		}
		Graphics2D g = (Graphics2D) graphics.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		List<Label> labels = new ArrayList<>();
		double worldWidth = Boolean.TRUE.equals(hints.get("continuousMapWrapping")) ? worldWidth(mapArea.getCoordinateReferenceSystem()) : 0;
		try {
			for (Layer layer : new ArrayList<>(mapContent.layers())) {
				if (stopped) {
					return;
				}
				// Only feature layers are drawn. Other layer types are skipped, whereas GeoTools
				// also draws direct layers and grid coverages.
				if (layer instanceof FeatureLayer) {
					paintLayer(g, (FeatureLayer) layer, mapArea, worldToScreen, worldWidth, labels);
				}
			}
			List<Rectangle2D> taken = new ArrayList<>();
			for (Label label : labels) {
				if (stopped) {
					return;
				}
				label.draw(g, taken);
			}
		} finally {
			g.dispose();
		}
	}

	private void paintLayer(Graphics2D g, FeatureLayer layer, ReferencedEnvelope mapArea, AffineTransform worldToScreen, double worldWidth,
			List<Label> labels) {
		CoordinateReferenceSystem from = layer.getFeatures().getSchema().getCoordinateReferenceSystem();
		MathTransform transform = null;
		if (from != null && mapArea.getCoordinateReferenceSystem() != null) {
			try {
				transform = CRS.findMathTransform(from, mapArea.getCoordinateReferenceSystem(), true);
			} catch (RuntimeException e) {
				transform = null;
			}
		}
		// Every feature of the collection is read, with no query for the map area. GeoTools asks
		// the source only for features within the area being drawn.
		try (SimpleFeatureIterator it = layer.getFeatures().features()) {
			while (it.hasNext() && !stopped) {
				SimpleFeature feature = it.next();
				Object value = feature.getDefaultGeometry();
				if (!(value instanceof Geometry) || ((Geometry) value).isEmpty()) {
					continue;
				}
				Geometry geometry = transform == null ? (Geometry) value : JTS.transform((Geometry) value, transform);
				for (double shift : shifts(geometry.getEnvelopeInternal(), mapArea, worldWidth)) {
					AffineTransform at = new AffineTransform(worldToScreen);
					at.translate(shift, 0);
					for (Symbolizer symbolizer : layer.getStyle().symbolizers()) {
						if (symbolizer instanceof PolygonSymbolizer) {
							PolygonSymbolizer ps = (PolygonSymbolizer) symbolizer;
							Path2D path = path(geometry, at, true);
							fill(g, path, ps.getFill(), feature);
							stroke(g, path, ps.getStroke(), feature);
						} else if (symbolizer instanceof LineSymbolizer) {
							stroke(g, path(geometry, at, false), ((LineSymbolizer) symbolizer).getStroke(), feature);
						} else if (symbolizer instanceof PointSymbolizer) {
							Graphic graphic = ((PointSymbolizer) symbolizer).getGraphic();
							for (Point2D p : points(geometry, at)) {
								drawGraphic(g, graphic, p, feature);
							}
						} else if (symbolizer instanceof TextSymbolizer) {
							Label label = label((TextSymbolizer) symbolizer, geometry, at, feature);
							if (label != null) {
								labels.add(label);
							}
						}
					}
				}
			}
		}
	}

	private static double worldWidth(CoordinateReferenceSystem crs) {
		Integer code = CRS.lookupEpsgCode(crs, true);
		if (code == null) {
			return 0;
		}
		return code == 3857 || code == 3785 || code == 900913 ? WEB_MERCATOR_WORLD_WIDTH : code == 4326 ? 360 : 0;
	}

	/**
	 * The x offsets (whole worlds) at which a feature with this envelope shows in the map area;
	 * just 0 when the map doesn't wrap.
	 */
	private static List<Double> shifts(Envelope env, ReferencedEnvelope mapArea, double worldWidth) {
		List<Double> shifts = new ArrayList<>();
		if (worldWidth <= 0) {
			shifts.add(0.0);
			return shifts;
		}
		double margin = mapArea.getWidth() * 0.1;
		long first = (long) Math.ceil((mapArea.getMinX() - margin - env.getMaxX()) / worldWidth);
		long last = (long) Math.floor((mapArea.getMaxX() + margin - env.getMinX()) / worldWidth);
		for (long k = first; k <= last && shifts.size() < MAX_WORLD_COPIES; k++) {
			shifts.add(k * worldWidth);
		}
		return shifts;
	}

	private static Path2D path(Geometry geometry, AffineTransform at, boolean polygonsOnly) {
		Path2D path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
		for (int i = 0; i < geometry.getNumGeometries(); i++) {
			Geometry part = geometry.getGeometryN(i);
			if (part instanceof Polygon) {
				Polygon polygon = (Polygon) part;
				append(path, polygon.getExteriorRing().getCoordinates(), at, true);
				for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
					append(path, polygon.getInteriorRingN(h).getCoordinates(), at, true);
				}
			} else if (part instanceof LineString && !polygonsOnly) {
				append(path, part.getCoordinates(), at, false);
			} else if (part != geometry && part.getNumGeometries() > 0 && !(part instanceof Point)) {
				path.append(path(part, at, polygonsOnly), false);
			}
		}
		return path;
	}

	private static void append(Path2D path, Coordinate[] coordinates, AffineTransform at, boolean close) {
		for (int i = 0; i < coordinates.length; i++) {
			Point2D p = at.transform(new Point2D.Double(coordinates[i].x, coordinates[i].y), null);
			if (i == 0) {
				path.moveTo(p.getX(), p.getY());
			} else {
				path.lineTo(p.getX(), p.getY());
			}
		}
		if (close && coordinates.length > 0) {
			path.closePath();
		}
	}

	/**
	 * Screen positions for point symbols: every point, or the centroid of anything else.
	 */
	private static List<Point2D> points(Geometry geometry, AffineTransform at) {
		List<Point2D> points = new ArrayList<>();
		for (int i = 0; i < geometry.getNumGeometries(); i++) {
			Geometry part = geometry.getGeometryN(i);
			Coordinate c = part instanceof Point ? part.getCoordinate() : part.getCentroid().getCoordinate();
			if (c != null) {
				points.add(at.transform(new Point2D.Double(c.x, c.y), null));
			}
		}
		return points;
	}

	private static void fill(Graphics2D g, Shape shape, Fill fill, SimpleFeature feature) {
		Color color = fill == null ? null : color(fill.getColor(), fill.getOpacity(), feature);
		if (color != null) {
			g.setColor(color);
			g.fill(shape);
		}
	}

	private static void stroke(Graphics2D g, Shape shape, Stroke stroke, SimpleFeature feature) {
		if (stroke == null) {
			return;
		}
		Color color = stroke.getColor() == null ? Color.BLACK : color(stroke.getColor(), stroke.getOpacity(), feature);
		if (color == null) {
			return;
		}
		Double width = stroke.getWidth() == null ? null : stroke.getWidth().evaluate(feature, Double.class);
		g.setColor(color);
		// Dash arrays and the stroke's own line cap and join are not applied, so every line gets
		// round caps and joins. GeoTools follows the settings given in the stroke.
		g.setStroke(new BasicStroke(width == null ? 1f : width.floatValue(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g.draw(shape);
	}

	private static Color color(Expression colorExpression, Expression opacityExpression, SimpleFeature feature) {
		Color color = colorExpression == null ? null : colorExpression.evaluate(feature, Color.class);
		if (color == null) {
			return null;
		}
		Double opacity = opacityExpression == null ? null : opacityExpression.evaluate(feature, Double.class);
		if (opacity == null) {
			return color;
		}
		int alpha = (int) Math.round(color.getAlpha() * Math.max(0, Math.min(1, opacity)));
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}

	private static double number(Expression e, SimpleFeature feature, double fallback) {
		Double d = e == null ? null : e.evaluate(feature, Double.class);
		return d == null ? fallback : d;
	}

	/**
	 * Draws the first symbol of the graphic: a mark (square unless "circle") or an icon, placed by
	 * the anchor point (default centre).
	 */
	private static void drawGraphic(Graphics2D g, Graphic graphic, Point2D p, SimpleFeature feature) {
		if (graphic == null || graphic.graphicalSymbols().isEmpty()) {
			return;
		}
		// The graphic's rotation and displacement are not read, so marks and icons are always
		// drawn upright at the anchor point. GeoTools applies both.
		AnchorPoint anchor = graphic.getAnchorPoint();
		double ax = anchor == null ? 0.5 : number(anchor.getAnchorPointX(), feature, 0.5);
		double ay = anchor == null ? 0.5 : number(anchor.getAnchorPointY(), feature, 0.5);
		Object symbol = graphic.graphicalSymbols().get(0);
		if (symbol instanceof Mark) {
			Mark mark = (Mark) symbol;
			double size = number(graphic.getSize(), feature, number(mark.getSize(), feature, 16));
			double x = p.getX() - ax * size;
			double y = p.getY() - (1 - ay) * size;
			String name = mark.getWellKnownName() == null ? "square" : String.valueOf(mark.getWellKnownName().evaluate(feature, String.class));
			// Any well-known name other than circle is drawn as a square. GeoTools also draws
			// triangle, star, cross and x marks.
			Shape shape = name.toLowerCase(Locale.ROOT).equals("circle") ? new Ellipse2D.Double(x, y, size, size)
					: new Rectangle2D.Double(x, y, size, size);
			fill(g, shape, mark.getFill(), feature);
			stroke(g, shape, mark.getStroke(), feature);
		} else if (symbol instanceof ExternalGraphic && ((ExternalGraphic) symbol).getInlineContent() != null) {
			Icon icon = ((ExternalGraphic) symbol).getInlineContent();
			int x = (int) Math.round(p.getX() - ax * icon.getIconWidth());
			int y = (int) Math.round(p.getY() - (1 - ay) * icon.getIconHeight());
			icon.paintIcon(null, g, x, y);
		}
	}

	/**
	 * The label sits at the point, the middle of the (longest) line or inside the (largest)
	 * polygon.
	 */
	private static Label label(TextSymbolizer ts, Geometry geometry, AffineTransform at, SimpleFeature feature) {
		String text = ts.getLabel() == null ? null : ts.getLabel().evaluate(feature, String.class);
		if (text == null || text.isEmpty()) {
			return null;
		}
		Geometry largest = geometry.getGeometryN(0);
		for (int i = 1; i < geometry.getNumGeometries(); i++) {
			Geometry part = geometry.getGeometryN(i);
			if (part instanceof Lineal ? part.getLength() > largest.getLength() : part.getArea() > largest.getArea()) {
				largest = part;
			}
		}
		Coordinate c;
		if (largest instanceof Point) {
			c = largest.getCoordinate();
		} else if (largest instanceof Lineal) {
			c = new LengthIndexedLine(largest).extractPoint(largest.getLength() / 2);
		} else if (largest instanceof Polygonal) {
			c = largest.getInteriorPoint().getCoordinate();
		} else {
			c = largest.getCentroid().getCoordinate();
		}
		if (c == null) {
			return null;
		}
		Label label = new Label();
		label.text = text;
		label.at = at.transform(new Point2D.Double(c.x, c.y), null);
		label.font = font(ts.getFonts(), feature);
		Color color = ts.getFill() == null ? null : color(ts.getFill().getColor(), ts.getFill().getOpacity(), feature);
		label.color = color == null ? Color.BLACK : color;
		PointPlacement placement = ts.getLabelPlacement();
		if (placement != null && placement.getAnchorPoint() != null) {
			label.anchorX = number(placement.getAnchorPoint().getAnchorPointX(), feature, 0);
			label.anchorY = number(placement.getAnchorPoint().getAnchorPointY(), feature, 0.5);
		}
		if (placement != null && placement.getDisplacement() != null) {
			Displacement d = placement.getDisplacement();
			label.dx = number(d.getDisplacementX(), feature, 0);
			label.dy = number(d.getDisplacementY(), feature, 0);
		}
		return label;
	}

	private static java.awt.Font font(Font[] fonts, SimpleFeature feature) {
		if (fonts == null || fonts.length == 0 || fonts[0] == null) {
			return new java.awt.Font(java.awt.Font.SERIF, java.awt.Font.PLAIN, 10);
		}
		Font f = fonts[0];
		String family = f.getFamily() == null ? null : f.getFamily().evaluate(feature, String.class);
		String style = f.getStyle() == null ? "" : String.valueOf(f.getStyle().evaluate(feature, String.class)).toLowerCase(Locale.ROOT);
		String weight = f.getWeight() == null ? "" : String.valueOf(f.getWeight().evaluate(feature, String.class)).toLowerCase(Locale.ROOT);
		int awtStyle = (weight.equals("bold") ? java.awt.Font.BOLD : 0) | (style.equals("italic") || style.equals("oblique") ? java.awt.Font.ITALIC : 0);
		float size = (float) number(f.getSize(), feature, 10);
		return new java.awt.Font(family == null ? java.awt.Font.SERIF : family, awtStyle, 1).deriveFont(size);
	}

	private static final class Label {
		String text;
		Point2D at;
		java.awt.Font font;
		Color color;
		double anchorX;
		double anchorY = 0.5;
		double dx;
		double dy;

		/**
		 * Skips the label when it would overlap one drawn before.
		 */
		void draw(Graphics2D g, List<Rectangle2D> taken) {
			// The label's halo and rotation are not drawn, and overlaps are settled only by
			// drawing order. GeoTools' label cache supports halos, rotation and priorities.
			g.setFont(font);
			FontMetrics fm = g.getFontMetrics();
			double width = fm.stringWidth(text);
			double height = fm.getAscent() + fm.getDescent();
			double left = at.getX() + dx - anchorX * width;
			double top = at.getY() - dy - (1 - anchorY) * height;
			Rectangle2D box = new Rectangle2D.Double(left, top, width, height);
			for (Rectangle2D other : taken) {
				if (other.intersects(box)) {
					return;
				}
			}
			taken.add(box);
			g.setColor(color);
			g.drawString(text, (float) left, (float) (top + fm.getAscent()));
		}
	}
}
