/*
 * Builds a Swing settings panel that chooses the result set, coordinate or geometry columns,
 * labels, identifier, colors and font for a waypoint layer, then turns those settings into map
 * waypoints. A presenter binds each view control to a WaypointModel that wraps a SingleGeo
 * setting. Any change to a bound property calls the caller's listener unless a shared suspend flag
 * is set. Picking another result set discards the panel and rebuilds it through createInner.
 * generateWayPoints reads the stored setting, walks the chosen row window, assigns colors per row
 * or per identifier, and returns the waypoints together with the chosen font settings.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.core.JFontChooser;
import com.torvirix.filerunner.view.core.LabelledCellRenderer;
import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.GeometryHolder;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.ResultSetTableModel;
import com.torvirix.filerunner.view.results.graph.ColorPalette;
import com.torvirix.filerunner.view.results.graph.GraphHandler;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.PaletteManager;
import com.torvirix.filerunner.view.results.graph.geo.ColorUtils;
import com.torvirix.filerunner.view.results.graph.geo.FixedColorPalette;
import com.torvirix.filerunner.view.results.graph.geo.GeoDisplaySettings;
import com.torvirix.filerunner.view.results.graph.geo.GeoWaypoint;
import com.torvirix.filerunner.view.results.graph.geo.IGeoManager;
import com.torvirix.filerunner.view.results.graph.geo.RowDisplayType;
import com.torvirix.filerunner.view.results.graph.geo.WaypointHolder;
import com.siggemannen.binding.APresenter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.RowSorter;

import org.jxmapviewer.viewer.Waypoint;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * Subclasses can change the label lists and the view through the protected hooks needsMagicLabels,
 * isLabelMandatory, isLabelNumberOnly and adaptView.
 */
public class WaypointHandler extends AGeoHandler
		implements IGeoTypeHandler<IGeoSetting> {

	@Override
	public IGeoSetting create(final IGeoManager manager, final Container container,
	                          final List<GraphResult> results, final GraphResult lastResult, final Optional<IGeoSetting> geo,
	                          final Runnable listener, String id) {
		// Passing no previous view means nothing is removed from the container on this first
		// build.
		return createInner(manager, null, geo, container, results, lastResult, listener,
				id);
	}

	/**
	 * When true, the label lists get two pseudo columns: -2 (row index) and -3 (setting id).
	 * generateWayPoints resolves these when it builds labels.
	 */
	protected boolean needsMagicLabels() {
		return true;
	}

	/**
	 * Each call adds a fresh SingleGeoView and model. The same call is made again from the results
	 * combo listener with the current view as prevView, so only one panel stays in the container.
	 */
	private SingleGeo createInner(final IGeoManager manager, final SingleGeoView prevView,
	                              final Optional<IGeoSetting> optgeo, final Container container,
	                              final List<GraphResult> results, final GraphResult lastResult,
	                              final Runnable listener, String id) {
		if (prevView != null)
			container.remove(prevView);
		WaypointModel model = new WaypointModel();
		SingleGeo geo = (SingleGeo) optgeo.orElse(null);
		if (geo == null) {
			geo = new SingleGeo();
			geo.setType(GeoType.WAYPOINT);
		}
		SingleGeoView view = new SingleGeoView();
		container.add(view);

		List<TextListItem<Integer>> columnsEmpty = getColumns(lastResult.getResultSet(),
				true);

		List<TextListItem<Integer>> columnsOnly = getColumns(lastResult.getResultSet(),
				false);
		List<TextListItem<Integer>> columnsNumbers = getColumns(lastResult.getResultSet(),
				false, GraphHandler.VALUE_TYPE.NUMBER);
		List<TextListItem<Integer>> columnsGeos = getColumns(lastResult.getResultSet(),
				false, GraphHandler.VALUE_TYPE.GEO);
		// With both hooks false, as here, labels is columnsEmpty. It is the same list object, not
		// a copy, so the magic entries below are added to that list.
		List<TextListItem<Integer>> labels = isLabelNumberOnly() ? columnsNumbers
				: isLabelMandatory() ? columnsOnly : columnsEmpty;

		if (needsMagicLabels()) { // Special magic labels
			labels.add(new TextListItem<>(-2, "<Row number>"));
			labels.add(new TextListItem<>(-3, "<Graph id>"));
		}

		// Starts true so the setup work in the presenter and init() does not call the listener; it
		// is cleared once the panel is complete.
		AtomicBoolean suspend = new AtomicBoolean(true);

		// geo is reassigned above, so this final copy lets the results combo lambda read the
		// setting's type.
		SingleGeo geo2 = geo;
		geo.setId(id);
		APresenter<SingleGeo, WaypointModel, SingleGeoView> presenter = new APresenter<SingleGeo, WaypointModel, SingleGeoView>(
				model, view) {
			@Override
			protected void initBindings() {
				bind(view.resultsCombo).to(results, model.resultSet);
				bind(view.latitudeCombo).to(columnsNumbers, model.latitude);
				bind(view.longitudeCombo).to(columnsNumbers, model.longitude);
				bind(view.geometryCombo).to(columnsGeos, model.geometry);
				bind(view.colorSettingCombo).to(Arrays.asList(ColorSetting.values()),
						model.colorSetting);

				// Lat/lon controls need more than one numeric entry, and the geometry radio needs
				// a first geometry entry whose value is not -1. init() treats -1 as "no column
				// chosen".
				view.latitudeCombo.setEnabled(columnsNumbers.size() > 1);
				view.longitudeCombo.setEnabled(columnsNumbers.size() > 1);
				view.latLonRadio.setEnabled(columnsNumbers.size() > 1);
				view.geometryCombo.setEnabled(columnsGeos.size() > 1);
				view.geoRadio.setEnabled(
						columnsGeos.size() > 0 && columnsGeos.get(0).getValue() != -1);

				bind(view.labelCombo).to(labels, model.labelToDisplay);
				bind(view.extraLabel).to(labels, model.extraLabelToDisplay);

				bind(view.identifierCombo).to(labels, model.identifier);

				view.fontChangeHyperLink.setAction(new AbstractAction("Change") {
					@Override
					public void actionPerformed(ActionEvent e) {
						JFontChooser fontChooser = new JFontChooser(
								new int[] { 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22,
										24, 26, 28, 30, 35, 40, 50 });
						if (model.font.getValue() != null)
							fontChooser.setSelectedFontFamily(model.font.getValue());
						if (model.fontSize.getValue() != null)
							fontChooser.setSelectedFontSize(model.fontSize.getValue());
						if (model.fontColor.getValue() != null)
							fontChooser.setSelectedFontColor(model.fontColor.getValue());

						int result = fontChooser.showDialog(null);
						// 0 means the dialog was confirmed
						if (result == 0) {
							Font font = fontChooser.getSelectedFont();
							model.font.setValue(font.getFontName());
							model.fontSize.setValue(fontChooser.getSelectedFontSize());
							model.fontColor.setValue(fontChooser.getSelectedFontColor());

							view.fontLabelPreview.setFont(font);
							view.fontLabelPreview.setForeground(model.fontColor.getValue());
						}
					}
				});
				bind(view.geoColorLabel, view).to(model.geoColor);

				bind(view.displayStyleCombo).to(Arrays.asList(PointVisualizer.values()),
						model.pointIcon);

				// Both radio listeners act only when the mode really changes, so clicking the
				// radio that is already selected does not flip the view twice.
				view.geoRadio.addActionListener(l -> {
					if (model.latLonChosen.getValue()) {
						view.changeGeoView();
						model.latLonChosen.setValue(false);
					}
				});
				view.latLonRadio.addActionListener(l -> {
					if (!model.latLonChosen.getValue()) {
						view.changeGeoView();
						model.latLonChosen.setValue(true);
					}
				});

				// model.resultSet is not in this list; a change of result set is handled by the
				// rebuild listener further down instead.
				addListenersToProperties(() -> {
					if (!suspend.get()) {
						listener.run();
					}
				}, model.geometry, model.labelToDisplay, model.extraLabelToDisplay,
						model.latLonChosen, model.latitude, model.longitude, model.pointIcon,
						model.colorSetting, model.identifier, model.font, model.fontSize,
						model.fontColor, model.geoColor);
			}
		};
		presenter.setObject(geo);

		view.resultsCombo.setRenderer(new LabelledCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value,
			                                               int index, boolean isSelected, boolean cellHasFocus) {
				JLabel comp = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
				// Index -1 is the closed combo's own display. For example, a 200-character result
				// label becomes its first 147 characters plus "...", 150 in total.
				if (index == -1 && comp.getText().length() > 150)
					comp.setText(comp.getText().substring(0, 147) + "...");
				return comp;
			}
		});
		adjustCombo(view.latitudeCombo, view.longitudeCombo, view.labelCombo, view.extraLabel,
				view.geometryCombo, view.resultsCombo, view.identifierCombo);

		// The last argument is true only when no earlier setting was passed in, which makes init()
		// fill in default columns.
		init(model, lastResult, presenter, columnsNumbers, columnsGeos, labels, view,
				!optgeo.isPresent());
		// From here on, property changes reach the listener.
		suspend.set(false);

		// Suspends this panel before rebuilding, so its bindings stay quiet while the manager
		// loads the setting stored for the newly chosen result. The same id is reused for that
		// setting.
		view.resultsCombo.addActionListener(a -> {
			suspend.set(true);
			createInner(manager, view,
					manager.loadPrevious((GraphResult) view.resultsCombo.getSelectedItem(),
							Optional.of(geo2.getType())),
					container, results, (GraphResult) view.resultsCombo.getSelectedItem(), listener, id);
		});

		adaptView(view);

		return geo;
	}

	protected boolean isLabelMandatory() {
		return false;
	}

	protected boolean isLabelNumberOnly() {
		return false;
	}

	protected void adaptView(SingleGeoView view) {

	}

	/**
	 * Sets defaults or repairs a loaded setting. It calls get(0) on both numbers and geo, so each
	 * must hold at least one entry. For example, with three numeric entries on a fresh setting,
	 * latitude takes entry 0, longitude entry 1, and lat/lon mode is chosen. With one numeric
	 * entry and a real geometry column, geometry mode is chosen instead.
	 */
	private void init(WaypointModel model, GraphResult result,
	                  APresenter<SingleGeo, WaypointModel, SingleGeoView> presenter,
	                  List<TextListItem<Integer>> numbers, List<TextListItem<Integer>> geo,
	                  List<TextListItem<Integer>> labels, SingleGeoView view, boolean init) {
		model.resultSet.setValue(result);
		if (init) {
			model.latitude.setValue(numbers.get(0));
			model.longitude.setValue(numbers.get(0));
			model.geometry.setValue(geo.get(0));
			if (numbers.size() > 1) {
				model.longitude.setValue(numbers.get(1));
				model.latLonChosen.setValue(true);
			}

			// Switching the view and clicking the radio keeps the view's shown mode in step with
			// latLonChosen.
			if (geo.get(0).getValue() != -1 && numbers.size() < 2) {
				model.latLonChosen.setValue(false);
				view.changeGeoView();
				view.geoRadio.doClick();
			}
			// All three label selections start on the first label entry.
			if (labels.size() > 0) {
				model.labelToDisplay.setValue(labels.get(0));
				model.extraLabelToDisplay.setValue(labels.get(0));
				model.identifier.setValue(labels.get(0));
			}

			final SingleGeo previous = model.getObject();

			// Keeps the icon of the setting the model wraps; a setting with no icon gets WAYPOINT.
			model.pointIcon.setValue(previous.getPointIcon() != null
					? previous.getPointIcon() : PointVisualizer.WAYPOINT);
		} else {
			// A loaded setting may hold -1 for the mode it does not use. That mode's columns get
			// the first entries so switching modes later has a valid choice.
			if (model.latLonChosen.getValue()) {
				if (model.geometry.getValue().getValue() == -1) {
					model.geometry.setValue(geo.get(0));
				}
			} else {
				if (model.latitude.getValue().getValue() == -1) {
					model.latitude.setValue(numbers.get(0));
					model.longitude.setValue(numbers.get(numbers.size() > 1 ? 1 : 0));
				}
				view.changeGeoView();
				view.geoRadio.doClick();
			}
		}
		presenter.setObject(model.getObject());
	}

	/**
	 * Fixes the generic model type to SingleGeo; it adds no members.
	 */
	private static class WaypointModel extends AGeoWaypointModel<SingleGeo> {
	}

	@Override
	public WaypointHolder generateWayPoints(IGeoSetting setting,
	                                        GeoDisplaySettings displaySettings) {
		List<Waypoint> waypoints = new ArrayList<>();

		final SingleGeo geo = (SingleGeo) setting;

		final IResultSetTable resultSet = setting.getChosenResultSet();
		// The cast is needed to reach the table's RowSorter, which maps view rows to model rows
		// when filtering is on.
		ResultSetTableModel tm = (ResultSetTableModel) resultSet;
		RowSorter rs = tm.getSorter();

		Waypoint wp1 = null;
		Map<Object, Color> colorMap = new HashMap<>();
		AtomicInteger ai = new AtomicInteger(0);
		int rowCount = getCountFromResultSet(resultSet, displaySettings.isFiltered());
		int labelColumn = geo.getLabelToDisplay().getValue();
		int extraLabelColumn = geo.getExtraLabelToDisplay().getValue();
		// A negative identifier, including the -2 and -3 magic entries, falls back to the label
		// column. If that is negative too, grouping is not possible.
		int identifier = geo.getIdentifier().getValue() >= 0
				? geo.getIdentifier().getValue()
				: labelColumn;
		int lat = geo.getLatitude().getValue();
		int lon = geo.getLongitude().getValue();
		int geom = geo.getGeometry().getValue();
		// Latitude is clamped to ±84 degrees and longitude to ±1000 further down.
		double maxLat = 84;
		double minLat = -84;

		RowDisplayType rd = displaySettings.getRowDisplay();

		// The row range uses a 1-based "from" and an exclusive "to". For example, from 3 and to 10
		// with 8 rows scans indexes 2 to 7.
		int fromRounds = Math.max(0, displaySettings.getFrom() - 1);
		int toRounds = Math.min(rowCount, displaySettings.getTo());

		// Group ranks are 1-based and inclusive at both ends, and both are capped by the row
		// count.
		int fromGroupRounds = Math.max(1, displaySettings.getFrom());
		int toGroupRounds = Math.min(rowCount, displaySettings.getTo());

		// Grouping scans every row, because group ranks are given in order of first appearance and
		// the range then applies to ranks, not rows.
		if (rd == RowDisplayType.GROUPED_BY_IDENTIFIER) {
			if (identifier < 0) {
				rd = RowDisplayType.ROWS;
			} else {
				fromRounds = 0;
				toRounds = rowCount;
			}
		}
		// A lag widens the row window. With forward on it moves the start back, so start index 10
		// with lag 3 becomes 7; otherwise it moves the end forward, capped at rowCount.
		if (rd == RowDisplayType.ROWS && displaySettings.getLagNumber() > 0) {
			if (displaySettings.isForward())
				fromRounds = Math.max(0, fromRounds - displaySettings.getLagNumber());
			else
				toRounds = Math.min(rowCount, toRounds + displaySettings.getLagNumber());
		}

		Color fixedColor = geo.getGeoColor();
		ColorPalette cp2;
		// When grouping, the palette is sized to the number of groups shown. For example, groups 2
		// to 6 give a size of 5.
		if (rd == RowDisplayType.GROUPED_BY_IDENTIFIER)
			cp2 = getColorScheme(geo, toGroupRounds - fromGroupRounds + 1);
		else
			cp2 = getColorScheme(geo, rowCount);

		Number n1 = null;
		Number n2 = null;
		Object o = null;
		// Maps each SRID to the set of WKT strings already drawn, for duplicate removal.
		Map<Integer, Set<String>> duplicateCheck = new HashMap<>();

		// Maps each identifier to its 1-based rank by first appearance. Null identifiers share a
		// single entry keyed by the handler itself.
		Map<Object, Integer> groups = new HashMap<>();

		loop: for (int rowX = fromRounds; rowX < toRounds; rowX++) {
			int row = rowX;
			// Without filtering, the loop index is used directly as the model row.
			if (rs != null && displaySettings.isFiltered())
				row = rs.convertRowIndexToModel(row);
			Object label = null;
			Object extraLabel = null;
			Object groupIdentifier = null;
			Color c = Color.GRAY;
			if (labelColumn >= 0)
				label = resultSet.getAbbreviatedValueForDisplay(row, labelColumn);
			else if (labelColumn == -2)
				label = row;
			else if (labelColumn == -3)
				label = geo.getId();

			if (extraLabelColumn >= 0)
				extraLabel = resultSet.getAbbreviatedValueForDisplay(row, extraLabelColumn);
			else if (extraLabelColumn == -2)
				extraLabel = row;
			else if (extraLabelColumn == -3)
				extraLabel = geo.getId();

			if (identifier >= 0) {
				groupIdentifier = resultSet.getValueAt(row, identifier);
				if (rd == RowDisplayType.GROUPED_BY_IDENTIFIER) {
					Integer value = groups
							.get(groupIdentifier != null ? groupIdentifier : this);
					if (value == null) {
						// Once toGroupRounds groups exist, new identifiers are skipped, but rows
						// of known groups still pass. For example, with from 2 and to 3: A gets
						// rank 1 and is skipped, B and C get ranks 2 and 3 and are shown, and D is
						// skipped.
						if (groups.size() >= toGroupRounds)
							continue loop;
						groups.put(groupIdentifier != null ? groupIdentifier : this, groups.size() + 1);
						if (groups.size() < fromGroupRounds || groups.size() > toGroupRounds)
							continue loop;
					} else if (value < fromGroupRounds || value > toGroupRounds)
						continue loop;
				}

				// Each distinct identifier takes the next palette color the first time it is
				// colored; a null identifier stays gray. Without an identifier, every row takes
				// the next color.
				if (groupIdentifier != null)
					c = colorMap.computeIfAbsent(groupIdentifier,
							o2 -> cp2.getColor((double) ai.getAndIncrement()));
			} else {
				c = cp2.getColor((double) ai.getAndIncrement());
			}

			if (geo.isLatLonChosen()) {
				n1 = (Number) resultSet.getValueAt(row, lat);
				n2 = (Number) resultSet.getValueAt(row, lon);
				// Rows with a missing coordinate are left out, and the rest are clamped.
				if (n1 == null || n2 == null)
					continue loop;
				if (n1.doubleValue() > maxLat)
					n1 = maxLat;
				else if (n1.doubleValue() < minLat)
					n1 = minLat;
				if (n2.doubleValue() > 1000.0)
					n2 = 1000.0;
				else if (n2.doubleValue() < -1000.0)
					n2 = -1000.0;
			} else {
				GeometryHolder gg = (GeometryHolder) resultSet.getValueAt(row, geom);
				if (gg == null)
					continue loop;

				Geometry geo1 = gg.getGeo();

				o = geo1;
				if (geo1 == null)
					continue loop;
				int sridGeos = gg.getSrid();
				// Only geometries that are neither points nor linestrings are deduplicated. A
				// repeat of the same WKT with the same SRID is skipped after its first row.
				if (displaySettings.isDeleteDups()) {
					if (!gg.getWkt().startsWith("POINT")
							&& !gg.getWkt().startsWith("LINESTRING"))
						if (!duplicateCheck
								.computeIfAbsent(sridGeos, f -> new HashSet<String>())
								.add(gg.getWkt()))
							continue loop;
				}
			}
			// JTS coordinates are x then y, so longitude comes first. The point is made by the
			// factory looked up for SRID 4326 (WGS 84).
			if (geo.isLatLonChosen())
				o = ((GeometryFactory) getReaderFromSRID(4326).first()).createPoint(
						new Coordinate(n2.doubleValue(), n1.doubleValue()));
			// A fixed geo color, when set, overrides the palette color for every waypoint.
			wp1 = new GeoWaypoint(getLabelFromLabels(label, extraLabel, extraLabelColumn),
					fixedColor != null ? fixedColor : c, (Geometry) o);
			waypoints.add(wp1);
		}
		final WaypointHolder waypointHolder = new WaypointHolder<>(waypoints);
		waypointHolder.setFont(geo.getFont());
		waypointHolder.setFontSize(geo.getFontSize());
		waypointHolder.setFontColor(geo.getFontColor());
		return waypointHolder;
	}

	/**
	 * Joins the labels as "first - second". Either label alone is returned as its text, and null
	 * is returned when both are null.
	 */
	String getLabelFromLabels(Object label1, Object label2, int extraLabelColumn) {
		StringBuilder sb = new StringBuilder();
		if (label1 != null) {
			sb.append(label1);
			if (label2 != null)
				sb.append(" - ").append(label2);
			return sb.toString();
		} else if (label2 != null)
			return label2.toString();
		return null;
	}

	/**
	 * Monochrome always gives black. Otherwise a count above 20 gets a PaletteManager palette
	 * built from five base colors, above 10 gets COLOR_PALETTE20, above 5 gets COLOR_PALETTE11,
	 * and anything else keeps COLOR_PALETTE5 with gray as the fallback color.
	 */
	private ColorPalette getColorScheme(SingleGeo geo, int rowCount) {
		ColorPalette cp = new FixedColorPalette(ColorUtils.COLOR_PALETTE5, Color.GRAY);
		if (geo.getColorSetting() == ColorSetting.MONOCHROME)
			cp = new FixedColorPalette(Arrays.asList(new Color[] { Color.BLACK }),
					Color.BLACK);
		else if (rowCount > 20)
			cp = PaletteManager.create(rowCount,
					Arrays.asList(
							new Color[] { Color.BLACK, Color.BLUE, Color.GREEN, Color.YELLOW,
									Color.RED }),
					Color.GRAY, 255);
		else if (rowCount > 10)
			cp = new FixedColorPalette(ColorUtils.COLOR_PALETTE20, Color.BLACK);
		else if (rowCount > 5)
			cp = new FixedColorPalette(ColorUtils.COLOR_PALETTE11, Color.BLACK);
		return cp;
	}

}
