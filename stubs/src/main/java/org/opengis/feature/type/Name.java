// Stand-in for the outside library GeoAPI (org.opengis.feature): the name of an attribute.
package org.opengis.feature.type;

public final class Name {

	private final String localPart;

	public Name(String localPart) {
		this.localPart = localPart;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Name && ((Name) o).localPart.equals(localPart);
	}

	@Override
	public int hashCode() {
		return localPart.hashCode();
	}

	@Override
	public String toString() {
		return localPart;
	}
}
