/*
 * Base binding model for waypoint map options. Each field is a property fetched by name from the
 * base model when an instance is built. The properties cover the result set, the chosen
 * coordinate, geometry, label and identifier columns, the point icon, the colour mode, and font
 * and geometry colours.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.IProperty;

import java.awt.Color;

public abstract class AGeoWaypointModel<E extends IGeoSetting<? extends IGeoSetting>> extends AModel<E> {
    protected final IProperty<GraphResult> resultSet = getProperty("resultSet");
    /**
     * Column choices are index-and-name items, the same type the column pick lists offer.
     */
    protected final IProperty<TextListItem<Integer>> latitude = getProperty("latitude");
    protected final IProperty<TextListItem<Integer>> longitude = getProperty("longitude");
    protected final IProperty<TextListItem<Integer>> geometry = getProperty("geometry");
    protected final IProperty<TextListItem<Integer>> labelToDisplay = getProperty("labelToDisplay");
    protected final IProperty<TextListItem<Integer>> extraLabelToDisplay = getProperty("extraLabelToDisplay");
    protected final IProperty<TextListItem<Integer>> identifier = getProperty("identifier");
    protected final IProperty<PointVisualizer> pointIcon = getProperty("pointIcon");
    protected final IProperty<Boolean> latLonChosen = getProperty("latLonChosen");
    protected final IProperty<ColorSetting> colorSetting = getProperty("colorSetting");
    protected final IProperty<String> font = getProperty("font");
    protected final IProperty<Integer> fontSize = getProperty("fontSize");
    protected final IProperty<Color> fontColor = getProperty("fontColor");
    protected final IProperty<Color> geoColor = getProperty("geoColor");
}
