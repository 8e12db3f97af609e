/*
 * Maps consecutive item positions 0, 1, 2 to table row numbers in the order addRow is called, so
 * the nth item of a series finds its row.
 */
package com.torvirix.filerunner.view.results.graph;

import java.util.LinkedHashMap;
import java.util.Map;

public class SeriesTranslator {

	private final Map<Integer, Integer> mapper = new LinkedHashMap<>();
	private Integer lastRow = 0;

	public void addRow(Integer row) {
		mapper.put(lastRow++, row);
	}

	/**
	 * Returns null for an index beyond the last row added.
	 */
	public Integer getRow(Integer index) {
		return mapper.get(index);
	}

	public int getRowCount() {
		return mapper.size();
	}

	@Override
	public String toString() {
		return mapper.toString();
	}
}
