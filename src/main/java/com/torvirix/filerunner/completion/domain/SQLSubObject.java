/*
 * Holds a named, typed child of a database object, such as a column or parameter, with a lazily
 * created map of custom properties. The column and parameter flags read fixed property keys and
 * fall back to defaults when a key is absent. The usage record is kept in the same map under the
 * "usage" key. Sorting is by name, ignoring case.
 */
package com.torvirix.filerunner.completion.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class SQLSubObject implements Comparable<SQLSubObject>, IUsageObject, ISQLColumn {
    private static final String USAGE = "usage";
	private final String name;
	private final String type;
	/**
	 * Stays null until the first put, so readers must handle the absent map.
	 */
	private Map<String, Object> customProperties = null;

	public SQLSubObject(String name, String datatype) {
		this.name = name;
		this.type = datatype;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public Optional<Map<String, Object>> getCustomProperties() {
		return Optional.ofNullable(customProperties);
	}

	public void setCustomProperties(Map<String, Object> customProperties) {
		this.customProperties = customProperties;
	}

	@Override
	public int compareTo(SQLSubObject o) {
		// A null argument sorts before every object.
		if (o == null) {
			return 1;
		}
		return getName().compareToIgnoreCase(o.getName());
	}

	@Override
	public String toString() {
		return "\nSubject=[" + name + ", type=" + type + " props=" + customProperties;
	}

	/**
	 * The cast is unchecked, so a wrong T fails only where the caller uses the result.
	 */
	@Override
	public <T> T getCustomProperty(String property) {
		if (customProperties == null)
			return null;
		@SuppressWarnings("unchecked")
		T prop = (T) customProperties.get(property);
		return prop;
	}

	@Override
	public <T> T getCustomProperty(String name, T defaultValue) {
		T t = getCustomProperty(name);
		return t != null ? t : defaultValue;
	}


	public <T> SQLSubObject putCustomProperty(String property, T value) {
		if (customProperties == null) {
			customProperties = new HashMap<>();
		}
		customProperties.put(property, value);
		return this;
	}

	@Override
	public Optional<SQLObjectUsage> getUsage() {
		return Optional.ofNullable(getCustomProperty(USAGE));
	}

	@Override
	public void setUsage(SQLObjectUsage usage) {
		putCustomProperty(USAGE, usage);
	}

	public static class SQLSubObjectBuilder {
		private final SQLSubObject sub;

		public SQLSubObjectBuilder(String name, String dataType) {
			sub = new SQLSubObject(name, dataType);
		}

		public SQLSubObject build() {
			return sub;
		}

	}

	/**
	 * An absent key reads as false here and for persisted and auto-increment, but nullable
	 * defaults to true.
	 */
	@Override
	public boolean isOutput() {
		return getCustomProperty("PARAMETER_OUTPUT",false);
	}

	@Override
	public String getComputedDefinition() {
		return getCustomProperty("COLUMN_COMPUTED");
	}

	@Override
	public boolean isPersisted() {
		return getCustomProperty("COLUMN_PERSISTED",false);
	}

	@Override
	public boolean isNullable() {
		return getCustomProperty("COLUMN_NULLABLE",true);
	}

	@Override
	public boolean isAutoIncrement() {
		return getCustomProperty("COLUMN_IDENTITY",false);
	}

	@Override
	public String getDefault() {
		return getCustomProperty("DEFAULT");
	}
}
