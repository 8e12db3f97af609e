package com.torvirix.filerunner.view.results.graph;

import java.util.List;
import java.util.Map;

/**
 * One stored chart setting: a named value of a type (COLUMN: one map per chosen column with its
 * index and label), kept as plain data so Gson writes and reads it as is.
 */
public class GraphSettingValue {

	private String name;
	private String type;
	private List<Map<String, Object>> values;

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Map<String, Object>> getValues() {
		return values;
	}

	public void setValues(List<Map<String, Object>> values) {
		this.values = values;
	}
}
