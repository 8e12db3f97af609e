/*
 * Turns a single-point geo setting into heat map points. It walks the selected row range of the
 * result, reads latitude, longitude and a numeric value column for each row, clamps the
 * coordinates and emits one LayerWaypoint per row carrying that value. Setup reuses
 * WaypointHandler, after which the setting is stamped as HEATMAP and the shared option view is
 * trimmed to the controls a heat map uses. The value column is required and must be numeric.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.MathBuilder;
import com.torvirix.filerunner.view.results.ResultSetTableModel;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.geo.GeoDisplaySettings;
import com.torvirix.filerunner.view.results.graph.geo.IGeoManager;
import com.torvirix.filerunner.view.results.graph.geo.LayerWaypoint;
import com.torvirix.filerunner.view.results.graph.geo.WaypointHolder;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.RowSorter;

import org.jxmapviewer.viewer.Waypoint;

public class HeatmapHandler extends WaypointHandler {
	/*
	 * Latitude bounds that heat map points are clamped to
	 */
	private static final double MIN_LAT_HEAT = -86;
	private static final double MAX_LAT_HEAT = 86;

	@Override
	public WaypointHolder<Waypoint> generateWayPoints(final IGeoSetting setting, final GeoDisplaySettings displaySettings) {
		final List<Waypoint> waypoints = new ArrayList<>();
		// The setting must be a SingleGeo and its result a ResultSetTableModel, or these casts
		// throw ClassCastException.
		final SingleGeo geo = (SingleGeo) setting;
		final IResultSetTable resultSet = setting.getChosenResultSet();
		final ResultSetTableModel tm = (ResultSetTableModel) resultSet;
		final RowSorter rs = tm.getSorter();
		Waypoint wp1 = null;
		final int rowCount = getCountFromResultSet(resultSet, displaySettings.isFiltered());
		final int identifier = geo.getLabelToDisplay().getValue().intValue();
		final int lat = geo.getLatitude().getValue().intValue();
		final int lon = geo.getLongitude().getValue().intValue();
		double maxLat = MAX_LAT_HEAT;
		double minLat = MIN_LAT_HEAT;
		// Display settings count rows from 1 with both ends included, so from=5, to=8 gives
		// indexes 4 to 7; toRounds is capped at rowCount.
		int fromRounds = Math.max(0, displaySettings.getFrom() - 1);
		int toRounds = Math.min(rowCount, displaySettings.getTo());
		// A positive lag widens the range on one side: forward moves the start back, so lag 2
		// turns 4..7 into 2..7, and backward moves the end forward to give 4..9, still capped at
		// rowCount.
		if (displaySettings.getLagNumber() > 0) {
			if (displaySettings.isForward()) {
				fromRounds = Math.max(0, fromRounds - displaySettings.getLagNumber());
			} else {
				toRounds = Math.min(rowCount, toRounds + displaySettings.getLagNumber());
			}
		}
		Number n1 = null;
		Number n2 = null;
		for (int rowX = fromRounds; rowX < toRounds; rowX++) {
			int row = rowX;
			// With filtering on, rowX is a view index and is converted to the model index that the
			// result set is read by.
			if (rs != null && displaySettings.isFiltered()) {
				row = rs.convertRowIndexToModel(row);
			}
			n1 = (Number) resultSet.getValueAt(row, lat);
			n2 = (Number) resultSet.getValueAt(row, lon);
			// Rows missing either coordinate produce no point.
			if (n1 == null || n2 == null) {
				continue;
			}
			// Latitude is clamped to ±86, so 89.5 becomes 86; longitude uses the interface's ±1000
			// bounds, so -1200 becomes -1000.
			if (n1.doubleValue() > maxLat) {
				n1 = maxLat;
			} else if (n1.doubleValue() < minLat) {
				n1 = minLat;
			}
			if (n2.doubleValue() > MAX_LON) {
				n2 = MAX_LON;
			} else if (n2.doubleValue() < MIN_LON) {
				n2 = MIN_LON;
			}
			Object label = null;
			label = resultSet.getValueAt(row, identifier);
			// Each numeric value is also fed to the setting's MathBuilder, row by row.
			if (label != null && label instanceof Number) {
				if (setting.getMathBuilder().isPresent()) {
					geo.getMathBuilder().get().accept((Number) label);
				}
			}
			// A null value cell still yields a point, with a null value.
			wp1 = new LayerWaypoint(n1.doubleValue(), n2.doubleValue(), label == null ? null : ((Number) label).doubleValue());
			waypoints.add(wp1);
		}
		return new WaypointHolder<>(waypoints);
	}

	@Override
	public IGeoSetting create(final IGeoManager manager, final Container container, final List<GraphResult> results,
			final GraphResult lastResult, final Optional<IGeoSetting> optgeo, final Runnable listener, final String id) {
		// The parent builds the setting; only the type is changed here, to HEATMAP.
		final IGeoSetting geo = super.create(manager, container, results, lastResult, optgeo, listener, id);
		((SingleGeo) geo).setType(GeoType.HEATMAP);
		return geo;
	}

	@Override
	protected boolean needsMagicLabels() {
		return false;
	}

	/**
	 * After the parent's setup, this disables the geometry choice and display style and hides the
	 * identifier, font and extra-label controls; the label field is relabelled as the value.
	 */
	@Override
	protected void adaptView(final SingleGeoView view) {
		super.adaptView(view);
		/*
		 * Reset & tweak view
		 */
		view.geoRadio.setEnabled(false);
		view.displayStyleCombo.setEnabled(false);
		view.displayStyleCombo.setSelectedItem(null);
		view.labelLabel.setText("Value to display:");
		view.identifierCombo.setEnabled(false);
		view.identifierCombo.setVisible(false);
		view.identifierLabel.setVisible(false);
		view.fontChangeHyperLink.setVisible(false);
		view.fontLabelPreview.setVisible(false);
		view.extraLabel.setVisible(false);
		view.geoColorLabel.setEnabled(false);
		view.extraLabelLabel.setVisible(false);
	}

	/**
	 * Mandatory and number-only because generateWayPoints reads each value cell as a Number for
	 * the point's value.
	 */
	@Override
	protected boolean isLabelMandatory() {
		return true;
	}

	@Override
	protected boolean isLabelNumberOnly() {
		return true;
	}
}
