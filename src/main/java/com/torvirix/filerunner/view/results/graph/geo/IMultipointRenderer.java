/*
 * Extends the map library's single-waypoint renderer with a method that paints a whole holder of
 * waypoints in one call.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import java.awt.Graphics2D;

import org.jxmapviewer.JXMapViewer;
import org.jxmapviewer.viewer.Waypoint;
import org.jxmapviewer.viewer.WaypointRenderer;

public interface IMultipointRenderer<W extends Waypoint> extends WaypointRenderer<W> {
	void paintWaypoints(Graphics2D g, JXMapViewer map, WaypointHolder<W> wps);
}
