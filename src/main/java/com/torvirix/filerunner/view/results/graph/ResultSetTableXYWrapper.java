/*
 * Adapts an IResultSetTable to JFreeChart datasets, as an XY dataset that reads x and y from two
 * column indices and, through createDataset, as a category dataset. Without a series column there
 * is one series, and its items are the table rows in order. With a series column the constructor
 * groups rows by the distinct value in that column and numbers the series 0, 1, 2 in order of
 * first appearance. Each series' SeriesTranslator then turns an item position into a table row.
 * getX and getY pass numbers through unchanged, turn timestamps into epoch milliseconds and return
 * null for anything else.
 */
package com.torvirix.filerunner.view.results.graph;

import com.torvirix.filerunner.view.results.IResultSetTable;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.xy.AbstractXYDataset;

public class ResultSetTableXYWrapper extends AbstractXYDataset {

	private final IResultSetTable rstm;
	private final int xCol;
	private final int yCol;
	final GraphHandler.VALUE_TYPE xType;
	private final GraphHandler.VALUE_TYPE yType;
	public static final String NULL_COLUMN_ITEM = "-";

	/**
	 * Stays null in single-series mode, and every accessor branches on that.
	 */
	private final Map<Integer, SeriesTranslator> MAPPER;
	/**
	 * SERIES_MAPPER maps a series-column value to its series id, and SERIES_MAPPER2 maps the id
	 * back to that value.
	 */
	private final Map<Object, Integer> SERIES_MAPPER;
	private final Map<Integer, Object> SERIES_MAPPER2;

	public ResultSetTableXYWrapper(IResultSetTable rstm, int xCol, int yCol) {
		this.rstm = rstm;
		this.xCol = xCol;
		this.yCol = yCol;
		this.xType = GraphHandler.VALUE_TYPE.getFromType(rstm.getFieldType(xCol));
		this.yType = GraphHandler.VALUE_TYPE.getFromType(rstm.getFieldType(yCol));
		this.MAPPER = null;
		this.SERIES_MAPPER = null;
		this.SERIES_MAPPER2 = null;
	}

	public ResultSetTableXYWrapper(IResultSetTable rstm, int xCol, int yCol, int seriesIdentifier) {
		this.rstm = rstm;
		this.xCol = xCol;
		this.yCol = yCol;
		this.xType = GraphHandler.VALUE_TYPE.getFromType(rstm.getFieldType(xCol));
		this.yType = GraphHandler.VALUE_TYPE.getFromType(rstm.getFieldType(yCol));

		AtomicInteger series = new AtomicInteger(0);
		this.MAPPER = new HashMap<>();
		this.SERIES_MAPPER = new HashMap<>();
		this.SERIES_MAPPER2 = new HashMap<>();

		for (int i = 0; i < rstm.getRowCount(); ++i) {
			Object o = rstm.getValueAt(i, seriesIdentifier);
			// Example: series values A, B, A in rows 0, 1, 2 give A=0 and B=1, and series 0 holds
			// rows 0 and 2 in that order.
			Integer seriesId = SERIES_MAPPER.computeIfAbsent(o, x -> series.getAndIncrement());
			SERIES_MAPPER2.computeIfAbsent(seriesId, x -> o);
			MAPPER.computeIfAbsent(seriesId, s -> new SeriesTranslator()).addRow(i);
		}
	}

	/**
	 * Builds one category value per row, with y cast to Number. If xCol is -1, every value goes
	 * under row key 0 with the series value as column key. Otherwise the series value is the row
	 * key and the x value is the column key. Null keys become "-", and a later row with the same
	 * key pair replaces the earlier value.
	 */
	public static CategoryDataset createDataset(IResultSetTable rstm, int xCol, int yCol, int seriesIdentifier) {
		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		Comparable valueAt;
		Comparable valueAt2;
		for (int i = 0; i < rstm.getRowCount(); ++i) {
			valueAt = (Comparable) rstm.getValueAt(i, seriesIdentifier);
			if (xCol == -1)
				ds.addValue((Number) rstm.getValueAt(i, yCol),
						0,
						valueAt == null ? NULL_COLUMN_ITEM : valueAt);
			else {

				valueAt2 = (Comparable) rstm.getValueAt(i, xCol);
				ds.addValue((Number) rstm.getValueAt(i, yCol),
						valueAt == null ? NULL_COLUMN_ITEM : valueAt,
						valueAt2 == null ? NULL_COLUMN_ITEM : valueAt2);
			}
		}

		return ds;
	}

	@Override
	public int getItemCount(int series) {
		if (MAPPER == null)
			return rstm.getRowCount();
		else
			return MAPPER.get(SERIES_MAPPER.get(SERIES_MAPPER2.get(series))).getRowCount();
	}

	@Override
	public Number getX(int series, int item) {
		Object realValue = null;
		if (MAPPER == null) {
			realValue = rstm.getValueAt(item, xCol);
		} else {
			realValue = rstm.getValueAt(MAPPER.get(SERIES_MAPPER.get(SERIES_MAPPER2.get(series))).getRow(item), xCol);
		}
		if (realValue instanceof Number) {
			return (Number) realValue;
		} else if (realValue instanceof Timestamp) {
			// Timestamps are plotted as milliseconds since the epoch.
			return ((Timestamp) realValue).getTime();
		}
		// Values of other types, such as strings, have no numeric position and give null.
		return null;
	}

	@Override
	public Number getY(int series, int item) {
		Object realValue = null;
		if (MAPPER == null) {
			realValue = rstm.getValueAt(item, yCol);
		} else {
			realValue = rstm.getValueAt(MAPPER.get(SERIES_MAPPER.get(SERIES_MAPPER2.get(series))).getRow(item), yCol);
		}
		if (realValue instanceof Number) {
			return (Number) realValue;
		} else if (realValue instanceof Timestamp) {
			return ((Timestamp) realValue).getTime();
		}
		return null;
	}

	@Override
	public int getSeriesCount() {
		if (MAPPER == null) return 1;
		return MAPPER.size();
	}

	@Override
	public Comparable getSeriesKey(int series) {
		// The only series in single-series mode has key 0.
		if (MAPPER == null) return series;

		Object o = SERIES_MAPPER2.get(series);
		// Series values that are not Comparable fall back to the series index as key.
		if (o instanceof Comparable)
			return (Comparable) o;
		else
			return series;
	}

	public GraphHandler.VALUE_TYPE getxType() {
		return xType;
	}

	public GraphHandler.VALUE_TYPE getyType() {
		return yType;
	}
}
