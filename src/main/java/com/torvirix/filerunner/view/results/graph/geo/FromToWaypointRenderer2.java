/*
 * Draws trips on a JXMapViewer map. For each FromToWaypoint, paintWaypoints adds the start and end
 * geometries to feature collections grouped by end and geometry kind, and draws a translucent blue
 * arrow from the start centroid to the end centroid. It then paints all collections as layers
 * through paintLayers. There are at most six collections (start or end, times point, line or
 * polygon). Start features use icon and end features use iconTo. paintWaypoint draws nothing, so
 * drawing happens only in the batch call.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.view.results.graph.geo.options.AWaypointRenderer;
import com.torvirix.filerunner.view.results.graph.geo.options.PointVisualizer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.TileFactory;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Point;

public class FromToWaypointRenderer2 extends AWaypointRenderer<FromToWaypoint> implements IMultipointRenderer<FromToWaypoint> {

	private final static BasicStroke DEFAULT_LINE_STROKE = new BasicStroke(2.0f);

	private final static Color GRID_COLOR = new Color(0, 0, 255, 90);

	/**
	 * Lines longer than this many pixels get the large arrowhead.
	 */
	private static final int ARROW_SIZE_SMALL = 100;

	private static final Polygon ARROWHEAD = createArrow();
	private static final Polygon ARROWHEAD_LARGE = createLargeArrow();

	private final PointVisualizer icon;
	private final PointVisualizer iconTo;

	public FromToWaypointRenderer2(PointVisualizer icon, PointVisualizer iconTo) {
		this.icon = icon;
		this.iconTo = iconTo;
	}

	@Override
	public void paintWaypoint(Graphics2D g, JXMapViewer map, FromToWaypoint waypoint) {
	}

	/**
	 * Draws the line, then places the arrowhead a little back from the end point along the line
	 * and turns it to the line's direction. Example: from (0,0) to (200,0) gives l=200, which is
	 * above 100, so the large head is used with d=200/50=4, placed at (196,0) with angle 0. A
	 * 50-pixel line uses the small head with d=5.
	 */
	void drawArrow(Graphics2D gax, double x1, double y1, double x2, double y2) {
		// Works on a copy so that the color, stroke and transform changes do not leak into the
		// caller's Graphics2D, which is why the copy is disposed at the end.
		Graphics2D ga = (Graphics2D) gax.create();

		ga.setColor(GRID_COLOR);
		ga.setStroke(DEFAULT_LINE_STROKE);
		// Draw the line
		ga.drawLine((int) x1, (int) y1, (int) x2, (int) y2);

		double l = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));

		Polygon arrow = l > ARROW_SIZE_SMALL ? ARROWHEAD_LARGE : ARROWHEAD;

		double d = l / (l > ARROW_SIZE_SMALL ? 50 : 10);

		double newX = x2 + (x1 - x2) / l * d;
		double newY = y2 + (y1 - y2) / l * d;

		double dx = x2 - x1, dy = y2 - y1;
		double angle = Math.atan2(dy, dx);
		// Negating, wrapping into 0 to 360 and negating back leaves a rotation equal to atan2(dy,
		// dx) modulo a full turn. For example, 90 degrees becomes -90, then 270, then -270, which
		// points the same way.
		angle = -1 * Math.toDegrees(angle);
		if (angle < 0) angle += 360;

		angle *= -1;
		angle = Math.toRadians(angle);

		AffineTransform at = new AffineTransform();
		at.translate(newX, newY);
		at.rotate(angle);
		ga.transform(at);

		// Draw the arrow head
		ga.fill(arrow);
		ga.drawPolygon(arrow);
		ga.dispose();
	}

	/**
	 * Arrow tip points along +x, and the inner point at -1 cuts a notch into the back.
	 */
	private static java.awt.Polygon createArrow() {
		java.awt.Polygon arrowHead = new java.awt.Polygon();
		arrowHead.addPoint(2, 0);
		arrowHead.addPoint(-2, 2);
		arrowHead.addPoint(-1, 0);
		arrowHead.addPoint(-2, -2);
		return arrowHead;
	}

	private static java.awt.Polygon createLargeArrow() {
		java.awt.Polygon arrowHead = new java.awt.Polygon();
		arrowHead.addPoint(5, 0);
		arrowHead.addPoint(-5, 5);
		arrowHead.addPoint(-2, 0);
		arrowHead.addPoint(-5, -5);
		return arrowHead;
	}

	@Override
	public void paintWaypoints(Graphics2D g, JXMapViewer viewer, WaypointHolder<FromToWaypoint> waypoints) {
		// The SRID comes from the first trip's start geometry and is used for every collection. It
		// stays 0 when there are no trips.
		int srid = 0;
		Iterator<FromToWaypoint> iterator = waypoints.getWaypoints().iterator();
		if (iterator.hasNext()) {
			FromToWaypoint wp = iterator.next();
			Geometry geometry = ((GeoWaypoint) wp.getFrom()).getGeometry();
			srid = geometry.getSRID();
		}

		int zoom = viewer.getZoom();

		Map<String, GeometryCollection> MAP = new HashMap<>();
		final int sridFinal = srid;

		GeoWaypoint prev = null;
		GeoWaypoint geoWaypoint = null;

		TileFactory factory = viewer.getTileFactory();

		for (FromToWaypoint point : waypoints.getWaypoints()) {
			// Pass 0 handles the start and pass 1 the end. After both passes prev holds the start
			// and geoWaypoint holds the end, which the arrow code below relies on.
			for (int i = 0; i <= 1; ++i) {
				if (i == 0)
					geoWaypoint = (GeoWaypoint) point.getFrom();
				else {
					prev = geoWaypoint;
					geoWaypoint = (GeoWaypoint) point.getTo();
				}

				Geometry geometry = geoWaypoint.getGeometry();

				// Any geometry that is neither a Point nor a LineString is grouped as a polygon.
				final String pointClass;
				if (geometry instanceof Point)
					pointClass = "Point";
				else if (geometry instanceof LineString)
					pointClass = "LineString";
				else
					pointClass = "Polygon";

				// Copies i into a variable the lambda can capture, because the loop counter is not
				// effectively final.
				int x = i;
				GeometryCollection coll =
						MAP.computeIfAbsent((i == 0 ? "FR" : "TO") + pointClass,
								f -> new GeometryCollection(
										pointClass,
										sridFinal,
										zoom,
										x == 0 ? icon : iconTo,
										waypoints.getFont(),
										waypoints.getFontSize(),
										waypoints.getFontColor()));
				// Geometry, label and hex color are added in this order before buildFeature turns
				// them into one feature of this collection.
				coll.featureBuilder.add(geometry);
				coll.featureBuilder.add(geoWaypoint.getLabel());
				coll.featureBuilder.add(com.torvirix.filerunner.view.ColorUtils.hexOfColor(geoWaypoint.getColor()));
				coll.features.add(coll.featureBuilder.buildFeature(null));
			}

			Point centroid = prev.getGeometry().getCentroid();
			Point centroidTo = geoWaypoint.getGeometry().getCentroid();

			// GeoPosition takes latitude first, so the centroid's Y comes before its X.
			Point2D from = factory.geoToPixel(new GeoPosition(centroid.getY(), centroid.getX()), zoom);
			Point2D to = factory.geoToPixel(new GeoPosition(centroidTo.getY(), centroidTo.getX()), zoom);
			drawArrow(g, from.getX(), from.getY(), to.getX(), to.getY());
		}

		// All layers are painted in one call after every arrow has been drawn.
		paintLayers(viewer, MAP.values().stream().map(f -> f.shpLayer).collect(Collectors.toList()), g);
	}
}
