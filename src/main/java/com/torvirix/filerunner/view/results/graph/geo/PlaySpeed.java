/*
 * Labelled playback speeds ordered from slowest to fastest label, each carrying a number that
 * shrinks from 10 to 0.01 along that order, so a smaller number goes with a faster label.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.view.core.ILabel;

enum PlaySpeed implements ILabel {
	STEAMROLLER("Steamroller", 10.), SNAIL("Snail", 5.), SLOW("Slow", 3.), INTERMEDIATE("Intermediate",
			2.), MIDDLING("Middling", 1.), FAST("Fast", 0.5), FURIOUS("Furious", 0.3), BRISK("Brisk", 0.1), FLASH(
					"Flash",
					0.05), ZOOM("Zoom", 0.03), WARP_DRIVER("Warp driver", 0.01), ;

	private final String label;
	private final double speed;

	PlaySpeed(String label, double speed) {
		this.label = label;
		this.speed = speed;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public double getSpeed() {
		return speed;
	}
}
