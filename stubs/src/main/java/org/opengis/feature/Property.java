// Stand-in for the outside library GeoAPI (org.opengis.feature): one named value of a feature.
package org.opengis.feature;

import org.opengis.feature.type.Name;

public final class Property {

	private final Name name;
	private final Object value;

	public Property(Name name, Object value) {
		this.name = name;
		this.value = value;
	}

	public Name getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
