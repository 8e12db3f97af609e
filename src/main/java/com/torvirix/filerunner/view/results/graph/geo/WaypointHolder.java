package com.torvirix.filerunner.view.results.graph.geo;

import java.awt.Color;
import java.util.List;

import org.jxmapviewer.viewer.Waypoint;

/**
 * The waypoints of one map layer together with the font their labels are drawn in. A null font,
 * size or colour leaves the renderer's default.
 */
public class WaypointHolder<W extends Waypoint> {

	/**
	 * The list passed in, not a copy; GeoPainter clears it when the map is redrawn.
	 */
	private final List<W> waypoints;
	private String font;
	private Integer fontSize;
	private Color fontColor;

	public WaypointHolder(List<W> waypoints) {
		this.waypoints = waypoints;
	}

	public List<W> getWaypoints() {
		return waypoints;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public Integer getFontSize() {
		return fontSize;
	}

	public void setFontSize(Integer fontSize) {
		this.fontSize = fontSize;
	}

	public Color getFontColor() {
		return fontColor;
	}

	public void setFontColor(Color fontColor) {
		this.fontColor = fontColor;
	}
}
