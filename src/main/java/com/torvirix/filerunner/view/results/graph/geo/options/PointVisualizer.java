/*
 * Point styles offered for map points, each with a display label and an icon file name. EMPTY has
 * a null icon, so getIcon may return null and callers that show icons must allow for it.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.core.IIcon;
import com.torvirix.filerunner.view.core.ILabel;

public enum PointVisualizer implements ILabel, IIcon {
	DOT_LARGE("Large dot", "dot_large.png"),
	DOT("Dot", "dot.png"),
	SMALL_DOT("Small dot", "dot_small.png"),
	SMALLER_DOT("Tiny light", "dot_smaller.png"),
	WAYPOINT("Pin", "waypoint_white.png"),
	EMPTY("<None>", null);
	private final String type;
	private final String icon;

	private PointVisualizer(final String type, final String icon) {
		this.type = type;
		this.icon = icon;
	}

	@Override
	public String getLabel() {
		return type;
	}

	@Override
	public String getIcon() {
		return icon;
	}
}
