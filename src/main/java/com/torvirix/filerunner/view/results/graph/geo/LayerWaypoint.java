/*
 * Immutable map waypoint that carries a position and a nullable value, which LayerPainter averages
 * per pixel, skipping nulls.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;

public class LayerWaypoint implements Waypoint {
	private final Double layerValue;
	private final GeoPosition geo;

	public LayerWaypoint(GeoPosition coord, Double layerValue) {
		this.layerValue = layerValue;
		this.geo = coord;
	}

	/**
	 * Builds the position from latitude first, then longitude.
	 */
	public LayerWaypoint(double lat, double lon, Double layerValue) {
		this.geo = new GeoPosition(lat, lon);
		this.layerValue = layerValue;
	}
	
	public Double getLayerValue() {
		return layerValue;
	}

	@Override
	public GeoPosition getPosition() {
		return geo;
	}
}
