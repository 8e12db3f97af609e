/*
 * Pairs a start waypoint with an end waypoint so that one map entry describes a trip. It has no
 * position of its own, so getPosition returns null and renderers read the two ends.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.Waypoint;

public class FromToWaypoint implements Waypoint {

	private final GraphWaypoint from;
	private final GraphWaypoint to;

	public FromToWaypoint(GraphWaypoint from, GraphWaypoint to) {
		this.from = from;
		this.to = to;
	}

	public GraphWaypoint getFrom() {
		return from;
	}

	public GraphWaypoint getTo() {
		return to;
	}

	@Override
	public GeoPosition getPosition() {
		return null;
	}
}
