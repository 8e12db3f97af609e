/*
 * Holds a two-ended map setting: a "from" point and a "to" point, each located either by a
 * latitude and a longitude column or by one geometry column, plus a label column and a point icon.
 * The UI fills it through the setters and asks isValid before use. toStorage turns it into a copy
 * that can be persisted: the copy drops the transient result sets and records the current column
 * names. resolveFromStorage later maps those saved choices onto a new result through a
 * ResultColumnMapper. Copies share column items and icons but get their own column list and
 * MathBuilder.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.builder.ToStringBuilder;

@SoftCopy
public class FromToGeo implements IGeoSetting<FromToGeo> {
	/**
	 * Transient, so it is not serialized; toStorage nulls both result-set fields on its copy and
	 * resolveFromStorage sets them again, and getChosenResultSet needs this one set.
	 */
	private transient GraphResult resultSet;
	private TextListItem<Integer> latitude;
	private TextListItem<Integer> longitude;
	private TextListItem<Integer> geometry;
	private TextListItem<Integer> labelToDisplay;
	private PointVisualizer pointIcon;
	/**
	 * When true, the from-point comes from latitude and longitude; when false, it comes from
	 * geometry. latLonChosenTo does the same for the to-point.
	 */
	private boolean latLonChosen;
	private transient GraphResult resultSetTo;
	private TextListItem<Integer> latitudeTo;
	private TextListItem<Integer> longitudeTo;
	private TextListItem<Integer> geometryTo;
	private TextListItem<Integer> labelToDisplayTo;
	private PointVisualizer pointIconTo;
	private boolean latLonChosenTo;

	/**
	 * Column names of the result the setting was built on; toStorage fills them in, and each
	 * resolved copy gets an empty list again.
	 */
	private List<String> columns = new ArrayList<>();
	private GeoType type;

	/**
	 * Each constructor, including the copy constructor, builds a new one, so no two instances
	 * share it; getMathBuilder always wraps it.
	 */
	private final transient MathBuilder mb = new MathBuilder();

	public FromToGeo() {

	}

	/**
	 * Copies every field by reference except columns, which gets a new list so that adding names
	 * to the copy leaves the source unchanged.
	 */
	public FromToGeo(final FromToGeo copy) {
		this.resultSet = copy.resultSet;
		this.columns = new ArrayList<>(copy.columns);
		this.latitude = copy.latitude;
		this.longitude = copy.longitude;
		this.geometry = copy.geometry;
		this.labelToDisplay = copy.labelToDisplay;
		this.pointIcon = copy.pointIcon;
		this.latLonChosen = copy.latLonChosen;
		this.resultSetTo = copy.resultSetTo;
		this.latitudeTo = copy.latitudeTo;
		this.longitudeTo = copy.longitudeTo;
		this.geometryTo = copy.geometryTo;
		this.labelToDisplayTo = copy.labelToDisplayTo;
		this.pointIconTo = copy.pointIconTo;
		this.latLonChosenTo = copy.latLonChosenTo;
		this.type = copy.type;
	}

	@Override
	public IResultSetTable getChosenResultSet() {
		return resultSet.getResultSet();
	}

	public final GraphResult getResultSet() {
		return resultSet;
	}

	public final void setResultSet(final GraphResult resultSet) {
		this.resultSet = resultSet;
	}

	public final TextListItem<Integer> getLatitude() {
		return latitude;
	}

	public final void setLatitude(final TextListItem<Integer> latitude) {
		this.latitude = latitude;
	}

	public final TextListItem<Integer> getLongitude() {
		return longitude;
	}

	public final void setLongitude(final TextListItem<Integer> longitude) {
		this.longitude = longitude;
	}

	public final TextListItem<Integer> getGeometry() {
		return geometry;
	}

	public final void setGeometry(final TextListItem<Integer> geometry) {
		this.geometry = geometry;
	}

	public final TextListItem<Integer> getLabelToDisplay() {
		return labelToDisplay;
	}

	public final void setLabelToDisplay(final TextListItem<Integer> labelToDisplay) {
		this.labelToDisplay = labelToDisplay;
	}

	public final PointVisualizer getPointIcon() {
		return pointIcon;
	}

	public final void setPointIcon(final PointVisualizer pointIcon) {
		this.pointIcon = pointIcon;
	}

	/**
	 * The from-part is checked first and the to-part only after it has passed; both must pass.
	 */
	@Override
	public boolean isValid() {
		boolean test1 = true;
		if (latLonChosen) {
			// Both columns must hold numbers and must differ, so latitude and longitude both
			// pointing at column 3 fail.
			test1 = (isNumber(latitude) && isNumber(longitude)
					&& !latitude.getValue().equals(longitude.getValue()));
		} else {
			// Without lat/lon, the chosen geometry column must hold geographic values in the
			// chosen result set.
			test1 = GeoGraphHandler2.isGeo(getChosenResultSet(), geometry.getValue());
		}
		if (!test1) {
			return false;
		}
		// now the to-part
		if (latLonChosenTo) {
			test1 = (isNumber(latitudeTo) && isNumber(longitudeTo)
					&& !latitudeTo.getValue().equals(longitudeTo.getValue()));
		} else {
			test1 = GeoGraphHandler2.isGeo(getChosenResultSet(), geometryTo.getValue());
		}
		if (!test1) {
			return false;
		}
		return true;
	}

	public boolean isLatLonChosen() {
		return latLonChosen;
	}

	public void setLatLonChosen(final boolean latLonChosen) {
		this.latLonChosen = latLonChosen;
	}

	@Override
	public GeoType getType() {
		return type;
	}

	public void setType(final GeoType type) {
		this.type = type;
	}

	@Override
	public Optional<MathBuilder> getMathBuilder() {
		return Optional.of(mb);
	}

	public final GraphResult getResultSetTo() {
		return resultSetTo;
	}

	public final void setResultSetTo(final GraphResult resultSetTo) {
		this.resultSetTo = resultSetTo;
	}

	public final TextListItem<Integer> getLatitudeTo() {
		return latitudeTo;
	}

	public final void setLatitudeTo(final TextListItem<Integer> latitudeTo) {
		this.latitudeTo = latitudeTo;
	}

	public final TextListItem<Integer> getLongitudeTo() {
		return longitudeTo;
	}

	public final void setLongitudeTo(final TextListItem<Integer> longitudeTo) {
		this.longitudeTo = longitudeTo;
	}

	public final TextListItem<Integer> getGeometryTo() {
		return geometryTo;
	}

	public final void setGeometryTo(final TextListItem<Integer> geometryTo) {
		this.geometryTo = geometryTo;
	}

	public final TextListItem<Integer> getLabelToDisplayTo() {
		return labelToDisplayTo;
	}

	public final void setLabelToDisplayTo(final TextListItem<Integer> labelToDisplayTo) {
		this.labelToDisplayTo = labelToDisplayTo;
	}

	public final PointVisualizer getPointIconTo() {
		return pointIconTo;
	}

	public final void setPointIconTo(final PointVisualizer pointIconTo) {
		this.pointIconTo = pointIconTo;
	}

	public final boolean isLatLonChosenTo() {
		return latLonChosenTo;
	}

	public final void setLatLonChosenTo(final boolean latLonChosenTo) {
		this.latLonChosenTo = latLonChosenTo;
	}

	public List<String> getColumns() {
		return columns;
	}

	public void setColumns(final List<String> columns) {
		this.columns = columns;
	}

	/**
	 * Resolves each saved column choice against the mapper and returns a copy built from the
	 * results; an exception anywhere in the process yields an empty Optional rather than a partly
	 * built setting.
	 */
	@Override
	public Optional<FromToGeo> resolveFromStorage(final ResultColumnMapper resultSet) {
		Optional<FromToGeo> emp = Optional.empty();
		try {
			// The boolean passed to resolve is latLonChosen for latitude and longitude and its
			// negation for geometry, so the columns of the unused mode get the opposite flag; the
			// label uses the overload without a type.
			final Optional<Tuple<Integer, String>> lat = resolve(resultSet, latitude, columns,
					latLonChosen, GraphHandler.VALUE_TYPE.NUMBER);
			final Optional<Tuple<Integer, String>> lon = resolve(resultSet, longitude, columns,
					latLonChosen, GraphHandler.VALUE_TYPE.NUMBER);
			final Optional<Tuple<Integer, String>> geo = resolve(resultSet, geometry, columns,
					!latLonChosen, GraphHandler.VALUE_TYPE.GEO);
			final Optional<Tuple<Integer, String>> label = resolve(resultSet, labelToDisplay,
					columns);
			final FromToGeo sg = new FromToGeo(this);
			// The column list is cleared, so the resolved copy carries no saved names.
			sg.columns = new ArrayList<>();
			// A column that does not resolve becomes EMPTY_VALUE, with index -1, instead of null.
			sg.geometry = geo.map(TextListItem::new).orElse(EMPTY_VALUE);
			sg.labelToDisplay = label.map(TextListItem::new).orElse(EMPTY_VALUE);
			sg.latitude = lat.map(TextListItem::new).orElse(EMPTY_VALUE);
			sg.longitude = lon.map(TextListItem::new).orElse(EMPTY_VALUE);
			sg.resultSet = resultSet.getResult();
			// to-part
			final Optional<Tuple<Integer, String>> latTo = resolve(resultSet, latitudeTo, columns,
					latLonChosenTo, GraphHandler.VALUE_TYPE.NUMBER);
			final Optional<Tuple<Integer, String>> lonTo = resolve(resultSet, longitudeTo, columns,
					latLonChosenTo, GraphHandler.VALUE_TYPE.NUMBER);
			final Optional<Tuple<Integer, String>> geoTo = resolve(resultSet, geometryTo, columns,
					!latLonChosenTo, GraphHandler.VALUE_TYPE.GEO);
			final Optional<Tuple<Integer, String>> labelTo = resolve(resultSet, labelToDisplayTo,
					columns);
			sg.geometryTo = geoTo.map(TextListItem::new).orElse(EMPTY_VALUE);
			sg.labelToDisplayTo = labelTo.map(TextListItem::new).orElse(EMPTY_VALUE);
			sg.latitudeTo = latTo.map(TextListItem::new).orElse(EMPTY_VALUE);
			sg.longitudeTo = lonTo.map(TextListItem::new).orElse(EMPTY_VALUE);
			// Both ends point at the same mapped result.
			sg.resultSetTo = resultSet.getResult();
			return Optional.of(sg);
		} catch (final Exception ex) {
			// unresolvable storage yields an empty result
		}
		return emp;
	}

	/**
	 * Needs resultSet set. The copy receives every column name of the from result in index order,
	 * added after any names already in its list. The transient references are cleared on the copy
	 * only, so this instance keeps working.
	 */
	@Override
	public FromToGeo toStorage() {
		final FromToGeo storage = new FromToGeo(this);
		for (int i = 0; i < resultSet.getResultSet().getColumnCount(); i++) {
			storage.columns.add(resultSet.getResultSet().getColumnName(i));
		}
		storage.resultSet = null;
		storage.resultSetTo = null;
		return storage;
	}

	/**
	 * The literal strings "label=" and "to:" are appended as separate values that mark the label
	 * entries and the start of the to-part.
	 */
	@Override
	public String toString() {
		return new ToStringBuilder(this).append(type).append(latitude).append(longitude)
				.append(geometry).append("label=").append(labelToDisplay).append("to:")
				.append(latitudeTo).append(longitudeTo).append(geometryTo).append("label=")
				.append(labelToDisplayTo).build();
	}

	/**
	 * Same as the copy constructor, returned as the raw interface type the contract declares.
	 */
	@Override
	public IGeoSetting copy() {
		return new FromToGeo(this);
	}
}
