/*
 * Immutable value that says which rows the map shows and how: a from–to range, a lag count,
 * direction, play mode, filtering, row display type, focus on position and removal of duplicates.
 * The constructor is package-private, so only code in the same package builds it.
 */
package com.torvirix.filerunner.view.results.graph.geo;

public class GeoDisplaySettings {

	private final int from;
	private final int to;
	private final int lagNumber;
	private final boolean forward;
	private final boolean playMode;
	private final boolean filtered;
	private final RowDisplayType rowDisplay;
	private final boolean focusOnPosition;
	private final boolean deleteDups;

	 GeoDisplaySettings(int from, int to, int lagNumber, boolean forward, boolean playMode, boolean filtered, RowDisplayType rowDisplay, boolean focusOnPosition, boolean deleteDups) {
		 this.from = from;
		 this.to = to;
		 this.lagNumber = lagNumber;
		 this.forward = forward;
		 this.playMode = playMode;
		 this.filtered = filtered;
		 this.rowDisplay = rowDisplay;
		 this.focusOnPosition = focusOnPosition;
		 this.deleteDups = deleteDups;
	 }

	public final int getFrom() {
		return from;
	}

	public final int getTo() {
		return to;
	}

	public final int getLagNumber() {
		return lagNumber;
	}

	public final boolean isForward() {
		return forward;
	}

	public final boolean isPlayMode() {
		return playMode;
	}

	public boolean isFiltered() {
		return filtered;
	}

	@Override
	public String toString() {
		// filtered is printed as 1 or 0 because %d needs an integer, and direction, play mode, row
		// display, focus and duplicate removal are left out.
		return String.format("From: %d - to: %d, lagging: %d, filtered: %d", from, to, lagNumber, filtered ? 1 : 0);
	}

	public RowDisplayType getRowDisplay() {
		return rowDisplay;
	}

	public boolean isFocusOnPosition() {
		return focusOnPosition;
	}

	public boolean isDeleteDups() {
		return deleteDups;
	}

}
