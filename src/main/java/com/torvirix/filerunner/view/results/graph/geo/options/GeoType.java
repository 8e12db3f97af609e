/*
 * Lists the geo graph kinds, each pairing a display label, an icon file name and a handler.
 * Because enum constants are created once, each kind's handler instance is shared by every use of
 * that kind.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.core.IIcon;
import com.torvirix.filerunner.view.core.ILabel;

public enum GeoType implements ILabel, IIcon {
	WAYPOINT("Geometry", "waypoint_white.png", new WaypointHandler()),
	HEATMAP("Heat map", "heatmap.png", new HeatmapHandler()),
	TRIP("A to Z", "globe.png", new TripHandler());

	private final String type;
	private final String icon;
	private final IGeoTypeHandler<IGeoSetting> handler;

	private GeoType(final String type, final String icon, final IGeoTypeHandler<IGeoSetting> handler) {
		this.type = type;
		this.icon = icon;
		this.handler = handler;
	}

	@Override
	public String getLabel() {
		return type;
	}

	@Override
	public String getIcon() {
		return icon;
	}

	public IGeoTypeHandler<IGeoSetting> getHandler() {
		return handler;
	}
}
