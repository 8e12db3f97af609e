package com.torvirix.filerunner.view.results.graph.geo;

import java.awt.Color;

import org.jxmapviewer.viewer.DefaultWaypoint;
import org.jxmapviewer.viewer.GeoPosition;

/**
 * A map waypoint with the label and colour it is drawn with.
 */
public class GraphWaypoint extends DefaultWaypoint {

	private final String label;
	private final Color color;

	/**
	 * The position may be null for waypoints that are placed by something else, as GeoWaypoint by
	 * its geometry.
	 */
	public GraphWaypoint(String label, Color color, GeoPosition position) {
		super(position);
		this.label = label;
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	public Color getColor() {
		return color;
	}
}
