/*
 * Contract for a geo kind's handler: create builds or restores a setting inside a container, and
 * generateWayPoints turns a setting plus display settings into map points. The shared coordinate
 * bounds are used for clamping; HeatmapHandler uses the longitude pair but keeps its own ±86
 * latitude bounds.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.geo.GeoDisplaySettings;
import com.torvirix.filerunner.view.results.graph.geo.IGeoManager;
import com.torvirix.filerunner.view.results.graph.geo.WaypointHolder;

import java.awt.Container;
import java.util.List;
import java.util.Optional;

import org.jxmapviewer.viewer.Waypoint;

public interface IGeoTypeHandler<E extends IGeoSetting> {
	public static final double MIN_LON = -1000;
	public static final double MAX_LON = 1000;
	public static final double MIN_LAT = -84;
	public static final double MAX_LAT = 84;

	E create(final IGeoManager manager, final Container container, final List<GraphResult> results, final GraphResult lastResult,
			final Optional<E> optgeo, final Runnable listener, String id);

	WaypointHolder<Waypoint> generateWayPoints(final IGeoSetting setting, final GeoDisplaySettings displaySettings);
}
