/*
 * Paints a batch of geometry-bearing waypoints by splitting each waypoint's geometry into parts,
 * sorting every part into a collection for its kind (point, line or polygon), and adding it there
 * as a feature with the waypoint's label and hex colour. The layers of those collections are then
 * handed to the inherited paintLayers in one call. Every waypoint is cast to GeoWaypoint, so the
 * holder must contain only that type.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.view.ColorUtils;
import com.torvirix.filerunner.view.results.graph.geo.options.AWaypointRenderer;
import com.torvirix.filerunner.view.results.graph.geo.options.PointVisualizer;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jxmapviewer.JXMapViewer;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.Point;

public class IdentityWaypointRenderer2 extends AWaypointRenderer<GraphWaypoint> implements IMultipointRenderer<GraphWaypoint> {
	private final PointVisualizer icon;

	public IdentityWaypointRenderer2(PointVisualizer icon) {
		this.icon = icon;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void paintWaypoints(Graphics2D g, JXMapViewer map, WaypointHolder<GraphWaypoint> wps) {
		List<? extends GraphWaypoint> waypoints = wps.getWaypoints();
		// Stays 0 when the holder is empty; the map below then stays empty and paintLayers
		// receives an empty list.
		int srid = 0;
		
		// the SRID of the first waypoint is used for all layers
		for (GraphWaypoint wp : waypoints) {
			GeoWaypoint geoWaypoint = (GeoWaypoint) wp;
			Geometry geometry = geoWaypoint.getGeometry();
			srid = geometry.getSRID();
			break;
		}
		int zoom = map.getZoom();
		// Holds at most one collection per kind, created on first use with the first SRID, the
		// current zoom, the icon and the holder's font settings, so at most three layers are
		// painted.
		Map<String, GeometryCollection> MAP = new HashMap<>();
		// Effectively final copy so the lambda below can capture it.
		int sridFinal = srid;
		for (GraphWaypoint point : waypoints) {
			GeoWaypoint geoWaypoint = (GeoWaypoint) point;
			Geometry geometryOuter = geoWaypoint.getGeometry();

			// A multi-part geometry is split so each part lands in its own kind's collection; a
			// single geometry has one part.
			for (int i = 0; i < geometryOuter.getNumGeometries(); i++) {
				Geometry geometry = geometryOuter.getGeometryN(i);
				String pointClass;
				if (geometry instanceof Point) {
					pointClass = "Point";
				} else if (geometry instanceof LineString || geometry instanceof MultiLineString) {
					pointClass = "LineString";
				} else {
					pointClass = "Polygon";
				}

				GeometryCollection coll = MAP.computeIfAbsent(pointClass,
						f -> new GeometryCollection(pointClass, sridFinal, zoom, icon, wps.getFont(),
								wps.getFontSize(), wps.getFontColor()));
				// The builder takes values positionally, so it receives them in the order
				// geometry, label, colour; buildFeature(null) lets it generate the feature id.
				coll.featureBuilder.add(geometry);
				coll.featureBuilder.add(point.getLabel());
				coll.featureBuilder.add(ColorUtils.hexOfColor(point.getColor()));
				coll.features.add(coll.featureBuilder.buildFeature(null));
			}

		}

		paintLayers(map, MAP.values().stream().map(f -> f.shpLayer).collect(Collectors.toList()), g);
	}
}
