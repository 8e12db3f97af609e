/*
 * Builds the settings panel for a trip map layer, where each result row gives a start point and an
 * end point, and turns those settings into paired waypoints. createInner adds a view to the
 * container, binds its combos and radio buttons through an anonymous presenter to a model holding
 * start and end properties, then fills defaults in init. A shared suspend flag keeps property
 * changes from reaching the controller callback while bindings are built or values are swapped.
 * generateWayPoints later reads the stored column indexes, walks the chosen row range and emits
 * one FromToWaypoint per usable row.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.IconCache;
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
import com.torvirix.filerunner.view.results.graph.geo.FromToWaypoint;
import com.torvirix.filerunner.view.results.graph.geo.GeoDisplaySettings;
import com.torvirix.filerunner.view.results.graph.geo.GeoWaypoint;
import com.torvirix.filerunner.view.results.graph.geo.GraphWaypoint;
import com.torvirix.filerunner.view.results.graph.geo.IGeoManager;
import com.torvirix.filerunner.view.results.graph.geo.WaypointHolder;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.IProperty;

import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.ImageIcon;
import javax.swing.RowSorter;

import org.jxmapviewer.viewer.Waypoint;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;

/**
 * The start-side model properties (latitude, longitude, geometry, label, icon, mode) come from the
 * AGeoWaypointModel base; the end side adds its own "To" copies in WaypointModel.
 */
public class TripHandler
        extends AGeoHandler
        implements IGeoTypeHandler<IGeoSetting> {

    /**
     * The manager passed in is what later reloads settings when another result set is picked, and
     * the returned setting is the object the panel edits.
     */
    @Override
    public IGeoSetting create(IGeoManager pManager, Container pContainer, List<GraphResult> pPreviousResult, GraphResult pResultSet, Optional<IGeoSetting> pGeoSetting, Runnable pControllerUpdate, String pExampleString) {
        return createInner(pManager, null, pGeoSetting, pContainer, pPreviousResult, pResultSet, pControllerUpdate);
    }

    /**
     * Rebuilds the whole panel; pView is the panel being replaced and is null on first creation,
     * so only a rebuild removes an old view first.
     */
    private FromToGeo createInner(IGeoManager pManager, FromToGeoView pView, Optional<IGeoSetting> pGeoSetting, Container pContainer, List<GraphResult> pPreviousResult, GraphResult pResultSet, Runnable pControllerUpdate) {
        if (pView != null) {
            pContainer.remove(pView);
        }
        WaypointModel model = new WaypointModel();

        // An absent setting means a fresh trip layer, and that same absence later makes init fill
        // in default columns instead of repairing stored ones.
        FromToGeo geo = (FromToGeo) pGeoSetting.orElse(null);
        if (geo == null) {
            geo = new FromToGeo();
            geo.setType(GeoType.TRIP);
        }

        FromToGeoView view = new FromToGeoView();
        pContainer.add(view);

        ImageIcon arrows2 = IconCache.getCachedSmallIcon("exchange.png");
        view.flip2Button.setIcon(arrows2);
        view.flipSettingsButton.setIcon(arrows2);

        // All three lists come from the current result set; the labels list is built with the flag
        // set to true, the numeric and geometry lists are filtered by value type.
        List<TextListItem<Integer>> columnsEmpty = getColumns(pResultSet.getResultSet(), true);
        List<TextListItem<Integer>> columnsNumbers = getColumns(pResultSet.getResultSet(), false, GraphHandler.VALUE_TYPE.NUMBER);
        List<TextListItem<Integer>> columnsGeos = getColumns(pResultSet.getResultSet(), false, GraphHandler.VALUE_TYPE.GEO);
        List<TextListItem<Integer>> labels = columnsEmpty;

        // Starts as true so that the many property writes during binding, setObject and init do
        // not each call the controller; it is cleared only after init finishes.
        AtomicBoolean suspend = new AtomicBoolean(true);
        APresenter<FromToGeo, WaypointModel, FromToGeoView> presenter = new APresenter<>(model, view) {

            @Override
            protected void initBindings() {
                bind(view.resultsCombo).to(pPreviousResult, model.resultSet);
                bind(view.latitudeCombo).to(columnsNumbers, model.latitude);
                bind(view.longitudeCombo).to(columnsNumbers, model.longitude);
                bind(view.geometryCombo).to(columnsGeos, model.geometry);
                // A coordinate pair needs a choice between columns, so these inputs stay disabled
                // unless the numeric list has more than one entry.
                view.latitudeCombo.setEnabled(columnsNumbers.size() > 1);
                view.longitudeCombo.setEnabled(columnsNumbers.size() > 1);
                view.latLonRadio.setEnabled(columnsNumbers.size() > 1);

                view.geometryCombo.setEnabled((columnsGeos.size() > 1));
                // Geometry mode is offered only when the list has an entry whose value is not -1,
                // the value init treats as having no geometry column to use.
                view.geoRadio.setEnabled((columnsGeos.size() > 0) && ((columnsGeos.get(0).getValue()) != -1));

                bind(view.labelCombo).to(labels, model.labelToDisplay);
                bind(view.labelComboAlt).to(labels, model.labelToDisplay);

                adjustCombo(view.latitudeCombo, view.longitudeCombo, view.labelCombo, view.labelComboAlt, view.geometryCombo, view.resultsCombo);
                bind(view.displayStyleCombo).to(Arrays.asList(PointVisualizer.values()), model.pointIcon);

                // Acts only on a real switch from lat/lon to geometry mode, so clicking an already
                // selected radio does not toggle the view twice. Both label combos share one
                // property, and copying the selection keeps the newly shown combo in step with the
                // hidden one.
                view.geoRadio.addActionListener(event -> {
                    if (model.latLonChosen.getValue()) {
                        view.changeGeoView();
                        model.latLonChosen.setValue(false);
                        view.labelComboAlt.setSelectedItem(view.labelCombo.getSelectedItem());
                    }
                });
                // Mirror of the geometry radio handler: toggles the panel only when leaving
                // geometry mode, and carries the alternate label selection back to the lat/lon
                // label combo.
                view.latLonRadio.addActionListener(event -> {
                    if (!model.latLonChosen.getValue()) {
                        view.changeGeoView();
                        model.latLonChosen.setValue(true);
                        view.labelCombo.setSelectedItem(view.labelComboAlt.getSelectedItem());
                    }
                });


                // The end-point half repeats the start-point bindings and enable rules on the "1"
                // widgets, writing to the "To" properties.
                bind(view.latitudeCombo1).to(columnsNumbers, model.latitudeTo);
                bind(view.longitudeCombo1).to(columnsNumbers, model.longitudeTo);
                bind(view.geometryCombo1).to(columnsGeos, model.geometryTo);
                view.latitudeCombo1.setEnabled(columnsNumbers.size() > 1);
                view.longitudeCombo1.setEnabled(columnsNumbers.size() > 1);
                view.latLonRadio1.setEnabled(columnsNumbers.size() > 1);

                view.geometryCombo1.setEnabled(columnsGeos.size() > 1);
                view.geoRadio1.setEnabled((columnsGeos.size() > 0) && (columnsGeos.get(0).getValue() != -1));

                bind(view.labelCombo1).to(labels, model.labelToDisplayTo);
                bind(view.labelComboAlt1).to(labels, model.labelToDisplayTo);

                adjustCombo(view.latitudeCombo1, view.longitudeCombo1, view.labelCombo1, view.labelComboAlt1, view.geometryCombo1);
                bind(view.displayStyleCombo1).to(Arrays.asList(PointVisualizer.values()), model.pointIconTo);

                view.geoRadio1.addActionListener(event -> {
                    if (model.latLonChosenTo.getValue()) {
                        view.changeGeoViewTo();
                        model.latLonChosenTo.setValue(false);
                        view.labelComboAlt1.setSelectedItem(view.labelCombo1.getSelectedItem());
                    }
                });
                view.latLonRadio1.addActionListener(event -> {
                    if (!model.latLonChosenTo.getValue()) {
                        view.changeGeoViewTo();
                        model.latLonChosenTo.setValue(true);
                        view.labelCombo1.setSelectedItem(view.labelComboAlt1.getSelectedItem());
                    }
                });


                // Swaps the start and end settings (latitude, longitude, geometry, label, lat/lon
                // mode and point icon). Updates are suspended during the swap, and the finally
                // block runs exactly one controller update, even if a step throws.
                ActionListener flipListener = event -> {
                    try {
                        suspend.set(true);
                        TextListItem<Integer> lat1 = model.latitude.getValue();
                        TextListItem<Integer> lon1 = model.longitude.getValue();
                        TextListItem<Integer> geometry1 = model.geometry.getValue();
                        TextListItem<Integer> label1 = model.labelToDisplay.getValue();
                        Boolean latLonCombo1 = model.latLonChosen.getValue();
                        PointVisualizer displayStyle = model.pointIcon.getValue();

                        model.latitude.setValue(model.latitudeTo.getValue());
                        model.longitude.setValue(model.longitudeTo.getValue());
                        model.geometry.setValue(model.geometryTo.getValue());
                        model.labelToDisplay.setValue(model.labelToDisplayTo.getValue());
                        model.latLonChosen.setValue(model.latLonChosenTo.getValue());
                        model.pointIcon.setValue(model.pointIconTo.getValue());

                        model.latitudeTo.setValue(lat1);
                        model.longitudeTo.setValue(lon1);
                        model.geometryTo.setValue(geometry1);
                        model.labelToDisplayTo.setValue(label1);
                        model.latLonChosenTo.setValue(latLonCombo1);
                        model.pointIconTo.setValue(displayStyle);
                        // Panels need toggling only when the two sides were in different modes;
                        // when both were the same, each panel already shows the right inputs after
                        // the swap. The radios are set to match the swapped mode values.
                        if (!Objects.equals(latLonCombo1, model.latLonChosen.getValue())) {
                            view.changeGeoView();
                            view.changeGeoViewTo();
                            (Boolean.TRUE.equals(model.latLonChosen.getValue()) ? view.latLonRadio : view.geoRadio).setSelected(true);
                            (Boolean.TRUE.equals(model.latLonChosenTo.getValue()) ? view.latLonRadio1 : view.geoRadio1).setSelected(true);
                        }
                    } finally {
                        suspend.set(false);
                        pControllerUpdate.run();
                    }
                };

                view.flipSettingsButton.addActionListener(flipListener);
                view.flip2Button.addActionListener(flipListener);

                // Any change to one of these twelve start or end properties refreshes the
                // controller, except while suspend is set. The resultSet property is not in this
                // list; the results combo has its own listener below.
                addListenersToProperties(() -> {
                    if (!suspend.get()) {
                        pControllerUpdate.run();
                    }
                }, model.geometry, model.labelToDisplay, model.latLonChosen, model.latitude, model.longitude, model.pointIcon,
                        model.geometryTo, model.labelToDisplayTo, model.latLonChosenTo, model.latitudeTo, model.longitudeTo, model.pointIconTo);
            }
        };

        // Loads the setting into the model before init, so init can read the stored point icons
        // back through the presenter.
        presenter.setObject(geo);

        // The last argument is true only for a new setting, which makes init choose default
        // columns rather than repair saved ones.
        init(model, pResultSet, presenter, columnsNumbers, columnsGeos, labels, view, !pGeoSetting.isPresent());

        suspend.set(false);
        // Choosing another result set raises this panel's suspend flag first, so listeners of the
        // model being discarded stop calling the controller. The rebuild then gets a fresh flag,
        // and any setting the manager has stored for that result set under the trip type.
        view.resultsCombo.addActionListener(event -> {
            suspend.set(true);
            createInner(pManager,
                    view,
                    pManager.loadPrevious(((GraphResult) view.resultsCombo.getSelectedItem()), Optional.of(GeoType.TRIP)),
                    pContainer, pPreviousResult, ((GraphResult) view.resultsCombo.getSelectedItem()), pControllerUpdate);
        });

        return geo;
    }

    /**
     * Expects both column lists to be non-empty, since each branch reads get(0) on them without a
     * size check.
     */
    private void init(WaypointModel pModel, GraphResult pResultSet, APresenter<FromToGeo, WaypointModel, FromToGeoView> pPresenter, List<TextListItem<Integer>> pColumnsNumbers, List<TextListItem<Integer>> pColumnsGeos, List<TextListItem<Integer>> pLabels, FromToGeoView pView, boolean pInit) {
        pModel.resultSet.setValue(pResultSet);
        // Default rule, applied the same way to each side: latitude and longitude both start on
        // the first numeric column, and a second numeric column moves longitude to it and selects
        // lat/lon mode. With one numeric column and a usable geometry column, geometry mode wins
        // instead.
        if (pInit) {
            pModel.latitude.setValue(pColumnsNumbers.get(0));
            pModel.longitude.setValue(pColumnsNumbers.get(0));
            pModel.geometry.setValue(pColumnsGeos.get(0));
            if (pColumnsNumbers.size() > 1) {
                pModel.longitude.setValue(pColumnsNumbers.get(1));
                pModel.latLonChosen.setValue(true);
            }
            // The mode is already false before the click, so the geoRadio listener finds nothing
            // to switch; the explicit changeGeoView is the only panel toggle, and doClick just
            // selects the radio.
            if ((pColumnsGeos.get(0).getValue()) != -1 && pColumnsNumbers.size() < 2) {
                pModel.latLonChosen.setValue(false);
                pView.changeGeoView();
                pView.geoRadio.doClick();
            }
            if (pLabels.size() > 0) {
                pModel.labelToDisplay.setValue(pLabels.get(0));
            }

            // Same defaults for the end point, so a new trip starts and ends on the same columns
            // until the user changes them.
            pModel.latitudeTo.setValue(pColumnsNumbers.get(0));
            pModel.longitudeTo.setValue(pColumnsNumbers.get(0));
            pModel.geometryTo.setValue(pColumnsGeos.get(0));
            if (pColumnsNumbers.size() > 1) {
                pModel.longitudeTo.setValue(pColumnsNumbers.get(1));
                pModel.latLonChosenTo.setValue(true);
            }
            if ((pColumnsGeos.get(0).getValue()) != -1 && pColumnsNumbers.size() < 2) {
                pModel.latLonChosenTo.setValue(false);
                pView.changeGeoViewTo();
                pView.geoRadio1.doClick();
            }
            if (pLabels.size() > 0) {
                pModel.labelToDisplayTo.setValue(pLabels.get(0));
            }

            // Keeps any point icons stored on the setting and falls back to DOT for each side that
            // has none.
            FromToGeo previous = (FromToGeo) pPresenter.getModel().getObject();
            pModel.pointIcon.setValue(previous.getPointIcon() != null ? previous.getPointIcon() : PointVisualizer.DOT);
            pModel.pointIconTo.setValue((previous.getPointIconTo() != null) ? previous.getPointIconTo() : PointVisualizer.DOT);

        } else {
            // Saved settings are repaired rather than replaced: in lat/lon mode a geometry stored
            // as -1 gets the first geometry entry, and in geometry mode a latitude of -1 gets the
            // default pair. With a single numeric column, longitude falls back to index 0 as well.
            if (pModel.latLonChosen.getValue()) {
                if (((pModel.geometry.getValue()).getValue()) == -1) {
                    pModel.geometry.setValue(pColumnsGeos.get(0));
                }
            } else {
                if ((pModel.latitude.getValue()).getValue() == -1) {
                    pModel.latitude.setValue(pColumnsNumbers.get(0));
                    pModel.longitude.setValue(pColumnsNumbers.get(pColumnsNumbers.size() > 1 ? 1 : 0));
                }
                // As in the default path, the mode is already false, so the radio listener does
                // nothing and this call alone switches the panel.
                pView.changeGeoView();
                pView.geoRadio.doClick();
            }
            if (pModel.latLonChosenTo.getValue()) {
                if (((pModel.geometryTo.getValue()).getValue()) == -1) {
                    pModel.geometryTo.setValue(pColumnsGeos.get(0));
                }
            } else {
                if ((pModel.latitudeTo.getValue()).getValue() == -1) {
                    pModel.latitudeTo.setValue(pColumnsNumbers.get(0));
                    pModel.longitudeTo.setValue(pColumnsNumbers.get(pColumnsNumbers.size() > 1 ? 1 : 0));
                }
                pView.changeGeoViewTo();
                pView.geoRadio1.doClick();
            }
        }
        // Pushes the object through the presenter again after init, now that init has changed the
        // model.
        pPresenter.setObject(pPresenter.getModel().getObject());
    }


    /**
     * Holds the end-point properties; each getProperty call is given the property name as a
     * string.
     */
    private static class WaypointModel
            extends AGeoWaypointModel<FromToGeo> {
        private final IProperty<TextListItem<Integer>> latitudeTo = getProperty("latitudeTo");
        private final IProperty<TextListItem<Integer>> longitudeTo = getProperty("longitudeTo");
        private final IProperty<TextListItem<Integer>> geometryTo = getProperty("geometryTo");
        private final IProperty<TextListItem<Integer>> labelToDisplayTo = getProperty("labelToDisplayTo");
        private final IProperty<PointVisualizer> pointIconTo = getProperty("pointIconTo");
        private final IProperty<Boolean> latLonChosenTo = getProperty("latLonChosenTo");
    }


    /**
     * Reads every row index from the setting as a column number, where a negative label index
     * means no label column. All rows get colours from one shared palette and label-to-colour map.
     */
    @Override
    public WaypointHolder<Waypoint> generateWayPoints(IGeoSetting pSettings, GeoDisplaySettings pSettings2) {
        List<Waypoint> geopoints = new ArrayList<>();
        FromToGeo geo = (FromToGeo) pSettings;
        IResultSetTable resultSet = pSettings.getChosenResultSet();
        // The chosen result set is cast to the table model to reach its row sorter, which the
        // filtered path uses to map rows.
        ResultSetTableModel tableModel = (ResultSetTableModel) resultSet;
        RowSorter sorter = tableModel.getSorter();

        GraphWaypoint first = null;
        GraphWaypoint second = null;

        Map<Object, Color> colorMap = new HashMap<>();
        AtomicInteger index = new AtomicInteger(0);
        ColorPalette cp = new FixedColorPalette(ColorUtils.COLOR_PALETTE5, Color.GREEN);
        // The row count depends on whether the display is filtered, and it drives both the palette
        // size and the upper bound of the row range.
        int top = getCountFromResultSet(resultSet, pSettings2.isFiltered());
        int labelToDisplayIndex = (int) geo.getLabelToDisplay().getValue();
        int latitudeIndex = (int) geo.getLatitude().getValue();
        int longitudeIndex = (int) geo.getLongitude().getValue();
        int geometryIndex = (int) geo.getGeometry().getValue();
        int latitudeIndexTo = (int) geo.getLatitudeTo().getValue();
        int longitudeIndexTo = (int) geo.getLongitudeTo().getValue();
        int geometryIndexTo = (int) geo.getGeometryTo().getValue();
        int labelToDisplayIndexTo = (int) geo.getLabelToDisplayTo().getValue();

        double MAX_LATITUDE = 84;
        double MIN_LATITUDE = -84;
        // Palette by row count: more than 20 rows with no start label gets a five-colour gradient
        // from PaletteManager sized to the count. More than 10 gets the 20-colour palette, more
        // than 5 the 11-colour one, otherwise the default 5-colour palette. For example, 25 rows
        // with a label column take the 20-colour palette, because the first branch needs a
        // negative label index.
        if (top > 20 && labelToDisplayIndex < 0) {
            cp = PaletteManager.create(top, Arrays.asList(Color.BLACK, Color.BLUE, Color.GREEN, Color.YELLOW, Color.RED), Color.GREEN, 255);
        } else if (top > 10) {
            cp = new FixedColorPalette(ColorUtils.COLOR_PALETTE20, Color.GREEN);
        } else if (top > 5) {
            cp = new FixedColorPalette(ColorUtils.COLOR_PALETTE11, Color.GREEN);
        }

        ColorPalette finalCp = cp;

        // From is 1-based and To is an exclusive 0-based end. For example, from 3 and to 10 with
        // 50 rows give rows 2 through 9.
        int start = Math.max(0, pSettings2.getFrom() - 1);
        int end = Math.min(top, pSettings2.getTo());
        // A lag widens the window on one side only. Moving forward with lag 2, start 2 becomes 0;
        // moving backward, end grows by the lag but never past top.
        if (pSettings2.getLagNumber() > 0) {
            if (pSettings2.isForward()) {
                start = Math.max(0, start - pSettings2.getLagNumber());
            } else {
                end = Math.min(top, end + pSettings2.getLagNumber());
            }
        }
        Number latitude = null;
        Number longitude = null;
        Geometry geo1 = null;
        Number latitudeTo = null;
        Number longitudeTo = null;
        Geometry geo2 = null;
        // Rows with a null coordinate, holder or geometry on either side are skipped and produce
        // no waypoint.
        for (int a = start; a < end; a++) {
            int i = a;
            // Row positions are view positions when filtered, so they must go through the sorter
            // to address the model rows that getValueAt reads.
            if (sorter != null && pSettings2.isFiltered()) {
                i = sorter.convertRowIndexToModel(i);
            }

            if (geo.isLatLonChosen()) {
                latitude = (Number) (resultSet.getValueAt(i, latitudeIndex));
                longitude = (Number) (resultSet.getValueAt(i, longitudeIndex));
                if (latitude == null || longitude == null) {
                    continue;
                }
                // Latitude is clamped to plus or minus 84, for example 89.5 becomes 84; longitude
                // is clamped to plus or minus 1000.
                if ((latitude).doubleValue() > MAX_LATITUDE) {
                    latitude = MAX_LATITUDE;
                } else if ((latitude).doubleValue() < MIN_LATITUDE) {
                    latitude = MIN_LATITUDE;
                }
                if ((longitude).doubleValue() > 1000) {
                    longitude = 1000d;
                } else if ((longitude).doubleValue() < -1000) {
                    longitude = -1000d;
                }
            } else {
                GeometryHolder eg = (GeometryHolder) (resultSet.getValueAt(i, geometryIndex));
                if (eg == null) {
                    continue;
                }
                geo1 = eg.getGeo();
                if (geo1 == null) {
                    continue;
                }
            }
            Object labelObject1 = null;
            Object labelObject2 = null;
            Color color = Color.GRAY;

            // With a start label, each distinct label value takes the next palette index once and
            // reuses it; labels A, B, A get indexes 0, 1, 0. Without a label column, every row
            // takes a new index. A null label leaves the row gray.
            if (labelToDisplayIndex >= 0) {
                labelObject1 = resultSet.getValueAt(i, labelToDisplayIndex);
                if (labelObject1 != null) {
                    color = (colorMap.computeIfAbsent(labelObject1, k -> finalCp.getColor((double) index.getAndIncrement())));
                }
            } else {
                color = (finalCp.getColor((double) index.getAndIncrement()));
            }

            // End point is read under its own mode and columns, with the same null skips and
            // clamping as the start point.
            if (geo.isLatLonChosenTo()) {
                latitudeTo = (Number) (resultSet.getValueAt(i, latitudeIndexTo));
                longitudeTo = (Number) (resultSet.getValueAt(i, longitudeIndexTo));
                if (latitudeTo == null || longitudeTo == null) {
                    continue;
                }
                if ((latitudeTo).doubleValue() > MAX_LATITUDE) {
                    latitudeTo = MAX_LATITUDE;
                } else if ((latitudeTo).doubleValue() < MIN_LATITUDE) {
                    latitudeTo = MIN_LATITUDE;
                }

                if ((longitudeTo).doubleValue() > 1000) {
                    longitudeTo = 1000d;
                } else if ((longitudeTo).doubleValue() < -1000) {
                    longitudeTo = -1000d;
                }
            } else {
                GeometryHolder eg = (GeometryHolder) (resultSet.getValueAt(i, geometryIndexTo));
                if (eg == null) {
                    continue;
                }
                geo2 = eg.getGeo();
                if (geo2 == null) {
                    continue;
                }
            }
            // An end label overrides the start colour. Both sides use one map, so a value seen as
            // a start label and later as an end label keeps a single colour.
            if (labelToDisplayIndexTo >= 0) {
                labelObject2 = resultSet.getValueAt(i, labelToDisplayIndexTo);
                if (labelObject2 != null) {
                    color = (colorMap.computeIfAbsent(labelObject2, k -> finalCp.getColor((double) index.getAndIncrement())));
                }
            }


            if (geo.isLatLonChosen()) {
                // Points are built with the geometry factory of the SRID 4326 reader, longitude as
                // x and latitude as y. In geometry mode the holder's geometry is used unchanged.
                geo1 = ((GeometryFactory) getReaderFromSRID(4326).first()).createPoint(new Coordinate(longitude.doubleValue(), latitude.doubleValue()));
            }
            if (geo.isLatLonChosenTo()) {
                geo2 = ((GeometryFactory) getReaderFromSRID(4326).first()).createPoint(new Coordinate(longitudeTo.doubleValue(), latitudeTo.doubleValue()));
            }

            // Both ends share one colour, and toString of the label object becomes the waypoint
            // text, null when there is no label.
            first = new GeoWaypoint(labelObject1 == null ? null : labelObject1.toString(), color, geo1);
            second = new GeoWaypoint(labelObject2 == null ? null : labelObject2.toString(), color, geo2);
            geopoints.add(new FromToWaypoint(first, second));
        }
        return new WaypointHolder<>(geopoints);
    }
}
