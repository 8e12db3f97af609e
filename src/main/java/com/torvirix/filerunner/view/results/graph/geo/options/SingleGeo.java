/*
 * Holds the column choices and display options for one geographic map layer built from a query
 * result. A position comes either from a latitude/longitude pair or from one geometry column, and
 * the layer also has a label, an extra label, an identifier, a point icon, and colour and font
 * settings. isValid checks those choices against the layer type and the live result. toStorage
 * saves the result's column names and drops the result, and resolveFromStorage later maps the
 * saved choices onto a new result through a ResultColumnMapper. copy, toStorage and
 * resolveFromStorage all start from the copy constructor.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.MathBuilder;
import com.torvirix.filerunner.view.results.graph.GraphHandler;
import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.ResultColumnMapper;
import com.torvirix.filerunner.view.results.graph.geo.GeoGraphHandler2;
import com.siggemannen.binding.SoftCopy;
import com.siggemannen.core.Tuple;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.builder.ToStringBuilder;

@SoftCopy
public class SingleGeo implements IGeoSetting<SingleGeo> {

    /**
     * The live result the column choices refer to; it is null in a stored copy until
     * resolveFromStorage binds a new one.
     */
    private transient GraphResult resultSet;
    /**
     * Filled only by toStorage with the result's column names in index order, and passed to
     * resolve so saved choices can be matched to a new result.
     */
    private List<String> columns = new ArrayList<>();
    private TextListItem<Integer> latitude;
    private TextListItem<Integer> longitude;
    private TextListItem<Integer> geometry;
    private TextListItem<Integer> labelToDisplay;
    private TextListItem<Integer> extraLabelToDisplay;
    private TextListItem<Integer> identifier;
    private PointVisualizer pointIcon;
    /**
     * True when the position comes from latitude/longitude, false when it comes from the geometry
     * column; resolveFromStorage passes it for lat/lon and its negation for geometry.
     */
    private boolean latLonChosen;
    private GeoType type;
    /**
     * Not copied by the copy constructor, so each copy gets its own new MathBuilder.
     */
    private final transient MathBuilder mb = new MathBuilder();
    /**
     * Marked transient, so Java serialization skips it; the copy constructor falls back to
     * COLORIZED_1 when the source holds null.
     */
    private transient ColorSetting colorSetting = ColorSetting.COLORIZED_1;

    private transient String font = null;
    private transient Integer fontSize = null;
    private transient Color fontColor = null;
    private transient Color geoColor = null;
    /**
     * Not copied by the copy constructor, so every copy starts with a null id.
     */
    private transient String id = null;

    public SingleGeo(){}

    /**
     * Shares the result and the TextListItem references, but gives the copy its own columns list,
     * so toStorage can append names without touching the original.
     */
    public SingleGeo(SingleGeo copy){
        this.resultSet = copy.resultSet;
        this.columns = new ArrayList<>(copy.columns);
        this.latitude = copy.latitude;
        this.longitude = copy.longitude;
        this.geometry = copy.geometry;
        this.identifier = copy.identifier;
        this.labelToDisplay = copy.labelToDisplay;
        this.extraLabelToDisplay = copy.extraLabelToDisplay;
        this.pointIcon = copy.pointIcon;
        this.latLonChosen = copy.latLonChosen;
        this.type = copy.type;
        this.colorSetting = copy.colorSetting != null ? copy.colorSetting : ColorSetting.COLORIZED_1;
        this.font = copy.font;
        this.fontSize = copy.fontSize;
        this.fontColor = copy.fontColor;
        this.geoColor = copy.geoColor;
    }

    @Override
    public IResultSetTable getChosenResultSet() {
        // Needs a result to be set; on a stored copy, where resultSet is null, this throws a
        // NullPointerException.
        return resultSet.getResultSet();
    }

    public final GraphResult getResultSet() {
        return resultSet;
    }

    public final void setResultSet(GraphResult resultSet) {
        this.resultSet = resultSet;
    }

    public final TextListItem<Integer> getLatitude() {
        return latitude;
    }

    public final void setLatitude(TextListItem<Integer> latitude) {
        this.latitude = latitude;
    }

    public final TextListItem<Integer> getLongitude() {
        return longitude;
    }

    public final void setLongitude(TextListItem<Integer> longitude) {
        this.longitude = longitude;
    }

    public final TextListItem<Integer> getGeometry() {
        return geometry;
    }

    public final void setGeometry(TextListItem<Integer> geometry) {
        this.geometry = geometry;
    }

    public final TextListItem<Integer> getLabelToDisplay() {
        return labelToDisplay;
    }

    public final void setLabelToDisplay(TextListItem<Integer> labelToDisplay) {
        this.labelToDisplay = labelToDisplay;
    }

    public TextListItem<Integer> getExtraLabelToDisplay() {
        return extraLabelToDisplay;
    }

    public void setExtraLabelToDisplay(TextListItem<Integer> extraLabelToDisplay) {
        this.extraLabelToDisplay = extraLabelToDisplay;
    }

    public final PointVisualizer getPointIcon() {
        return pointIcon;
    }

    public final void setPointIcon(PointVisualizer pointIcon) {
        this.pointIcon = pointIcon;
    }

    @Override
    public boolean isValid() {

        // Heatmaps ignore latLonChosen and need three isNumber columns, with latitude different
        // from both longitude and label; for example, lat=2, lon=3, label=4 passes, and label=2
        // fails.
        if(type == GeoType.HEATMAP){
            if(isNumber(latitude) && isNumber(longitude)
                    && isNumber(labelToDisplay)
                    && !latitude.getValue().equals(longitude.getValue())
                    && !labelToDisplay.getValue().equals(latitude.getValue())){
                return true;
            }
            else {
                return false;
            }
        }

        // Latitude and longitude must both pass isNumber and name different columns, so lat=5,
        // lon=5 is invalid.
        if(latLonChosen){
            if(isNumber(latitude) && isNumber(longitude)){
                if(!latitude.getValue().equals(longitude.getValue())){
                    return true;
                }
                else {
                    return false;
                }
            }
            return false;
        }
        else {
            // The geometry choice is checked against the live result, so this needs both a result
            // and a non-null geometry item.
            return GeoGraphHandler2.isGeo(getChosenResultSet(), geometry.getValue());
        }
    }

    public boolean isLatLonChosen() {
        return latLonChosen;
    }

    public void setLatLonChosen(boolean latLonChosen) {
        this.latLonChosen = latLonChosen;
    }

    @Override
    public GeoType getType() {
        return type;
    }

    public void setType(GeoType type) {
        this.type = type;
    }

    public List<String> getColumns() {
        return columns;
    }

    public void setColumns(List<String> columns) {
        this.columns = columns;
    }


    public ColorSetting getColorSetting() {
        return colorSetting;
    }

    public void setColorSetting(ColorSetting colorSetting) {
        this.colorSetting = colorSetting;
    }

    public TextListItem<Integer> getIdentifier() {
        return identifier;
    }

    public void setIdentifier(TextListItem<Integer> identifier) {
        this.identifier = identifier;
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

    public Color getGeoColor() {
        return geoColor;
    }

    public void setGeoColor(Color geoColor) {
        this.geoColor = geoColor;
    }

    @Override
    public Optional<MathBuilder> getMathBuilder() {
        return Optional.of(mb);
    }

    @Override
    public Optional<SingleGeo> resolveFromStorage(ResultColumnMapper resultSet) {
        // Any exception thrown while mapping columns makes the whole resolution return empty
        // instead of a partial setting.
        Optional<SingleGeo> emp = Optional.empty();
        try {
            Optional<Tuple<Integer, String>> lat = resolve(resultSet, this.latitude, this.columns, this.latLonChosen, GraphHandler.VALUE_TYPE.NUMBER);
            Optional<Tuple<Integer, String>> lon = resolve(resultSet, this.longitude, this.columns, this.latLonChosen, GraphHandler.VALUE_TYPE.NUMBER);
            // Geometry gets the opposite flag to latitude and longitude, matching whichever
            // position source latLonChosen does not select.
            Optional<Tuple<Integer, String>> geo = resolve(resultSet, this.geometry, this.columns, !this.latLonChosen, GraphHandler.VALUE_TYPE.GEO);
            Optional<Tuple<Integer,String>> label;
            Optional<Tuple<Integer,String>> extraLabel;
            Optional<Tuple<Integer,String>> identifier;


            // Waypoints map the label, extra label and identifier without a value type. Other
            // types map the label as a number and leave the extra label and identifier empty.
            if(this.getType() == GeoType.WAYPOINT){
                label = resolve(resultSet, this.labelToDisplay, this.columns);
                extraLabel = resolve(resultSet, this.extraLabelToDisplay, this.columns);
                identifier = resolve(resultSet, this.identifier, this.columns);
            }
            else {
                label = resolve(resultSet, this.labelToDisplay, this.columns, true, GraphHandler.VALUE_TYPE.NUMBER);
                extraLabel = Optional.empty();
                identifier = Optional.empty();
            }

            // Starting from a copy carries over the type, icon, latLonChosen, colours and fonts.
            // Columns is cleared because the names are only needed in the stored form, and every
            // unresolved choice becomes EMPTY_VALUE rather than null.
            SingleGeo sg = new SingleGeo(this);
            sg.columns = new ArrayList<>();
            sg.geometry = geo.map(TextListItem::new).orElse(EMPTY_VALUE);
            sg.labelToDisplay = label.map(TextListItem::new).orElse(EMPTY_VALUE);
            sg.extraLabelToDisplay = extraLabel.map(TextListItem::new).orElse(EMPTY_VALUE);
            sg.identifier = identifier.map(TextListItem::new).orElse(EMPTY_VALUE);
            sg.latitude = lat.map(TextListItem::new).orElse(EMPTY_VALUE);
            sg.longitude = lon.map(TextListItem::new).orElse(EMPTY_VALUE);
            // Binds the copy to the mapper's result, so getChosenResultSet and isValid work on it
            // again.
            sg.resultSet = resultSet.getResult();
            return Optional.of(sg);
        }
        catch (Exception ex){
            return emp;
        }
    }

    @Override
    public SingleGeo toStorage() {
        var storage = new SingleGeo(this);
        // Appends the name of each column index from 0 to count-1, so a stored index i can later
        // be matched by the name at that position.
        for (int i = 0; i < this.resultSet.getResultSet().getColumnCount(); i++) {
            storage.columns.add(this.resultSet.getResultSet().getColumnName(i));
        }

        // The stored form keeps no reference to the live result; only resolveFromStorage gives it
        // one again.
        storage.resultSet = null;
        return storage;
    }

    @Override
    public String toString(){

        // Only the type, latitude, longitude, geometry and label appear in the text; icon,
        // colours, fonts and identifier are left out.
        return new ToStringBuilder(this)
                .append(type)
                .append(latitude)
                .append(longitude)
                .append("geo=")
                .append(geometry)
                .append("label=")
                .append(labelToDisplay)
                .build()
                ;
    }

    @Override
    public IGeoSetting copy() {
        // Returns the raw IGeoSetting type, so callers needing a SingleGeo must cast.
        return new SingleGeo(this);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
