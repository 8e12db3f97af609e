/*
 * Waypoint that carries a JTS geometry instead of a point. getPosition() always returns null, so
 * GeoUtils locates it through the geometry's centroid.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import java.awt.Color;

import org.jxmapviewer.viewer.GeoPosition;
import org.locationtech.jts.geom.Geometry;

public class GeoWaypoint extends GraphWaypoint {

	private final Geometry geometry;

	public GeoWaypoint(String label, Color color, Geometry geo) {
		super(label, color, null);
		this.geometry = geo;
	}
	
	@Override
	public GeoPosition getPosition() {
		return null;
	}
	
	public Geometry getGeometry() {
		return geometry;
	}
}
