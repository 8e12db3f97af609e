// Stand-in for the outside library com.siggemannen.gribbs: a variable of a grid file chosen for an import.
package com.siggemannen.gribbs;

import java.util.Optional;

public interface IVariableData {

	GeoType getType();

	Optional<String> getShortName();

	/**
	 * Whether the variable's value becomes a column of each stored row.
	 */
	boolean isImported();
}
