/*
 * Shared logic for a graph's column settings: type checks on chosen columns of the active result
 * set, and matching stored column choices against a result set through ResultColumnMapper.
 * Implementations supply the chosen table, a validity check, a storable form of type E and the way
 * back from storage.
 */
package com.torvirix.filerunner.view.results.graph;

import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.Tuple;

import java.util.List;
import java.util.Optional;

public interface IGraphSetting<E extends IGraphSetting> {
	/**
	 * Index -1 means "no column"; isNumber, isDate and resolve all treat it as unset.
	 */
	final TextListItem<Integer> EMPTY_VALUE = new TextListItem<>(-1, "<none>");

	default boolean isNumber(TextListItem<Integer> col) {
		int col1 = col.getValue();
		if (col1 == -1) {
			return false;
		}

		// Indices -2 and -3 count as numeric without a table lookup; -1 has already been ruled out
		// above.
		if (ListUtils.in(col1, -2, -3)) {
			return true;
		}

		GraphHandler.VALUE_TYPE xType = GraphHandler.VALUE_TYPE.getFromType(getChosenResultSet().getFieldType(col1));
		if (xType == GraphHandler.VALUE_TYPE.NUMBER) {
			return true;
		}

		return false;
	}

	default boolean isDate(TextListItem<Integer> col) {
		int col1 = col.getValue();
		if (col1 == -1) {
			return false;
		}

		// Only SQLDATE and SQLDATEWITHZONE columns count as dates.
		GraphHandler.VALUE_TYPE xType = GraphHandler.VALUE_TYPE.getFromType(getChosenResultSet().getFieldType(col1));
		if (xType == GraphHandler.VALUE_TYPE.DATE) {
			return true;
		}

		return false;
	}

	default Optional<Tuple<Integer, String>> resolve(ResultColumnMapper resultSet, TextListItem<Integer> column, List<String> columns, GraphHandler.VALUE_TYPE... types) throws Exception {
		return resolve(resultSet, column, columns, false, types);
	}

	/**
	 * Takes the column name from columns at the chosen index and lets resultSet resolve it,
	 * limited to the given value types. A null or negative column gives empty; with mandatory set,
	 * an empty result throws instead of returning.
	 */
	default Optional<Tuple<Integer, String>> resolve(ResultColumnMapper resultSet, TextListItem<Integer> column, List<String> columns, boolean mandatory, GraphHandler.VALUE_TYPE... types)
			throws Exception {
		Optional<Tuple<Integer, String>> opt = Optional.empty();
		if (column != null && column.getValue() >= 0) {
			opt = resultSet.resolveColumn(columns.get(column.getValue()), column.getValue(), types);
		}
		if (!opt.isPresent() && mandatory) {
			throw new Exception("Unresolved");
		}
		return opt;
	}

	IResultSetTable getChosenResultSet();

	boolean isValid();

	E toStorage();

	Optional<E> resolveFromStorage(ResultColumnMapper resultSet);

}
