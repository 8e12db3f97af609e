// Stand-in for the outside library com.siggemannen.gribbs: a variable of a grid file named by its short name, with its role.
package com.siggemannen.gribbs;

import java.util.Optional;

public class GeoVariableData implements IVariableData {

	private final GeoType type;
	private final Optional<String> shortName;
	private boolean imported = true;

	public GeoVariableData(GeoType type, String shortName) {
		this(type, Optional.ofNullable(shortName));
	}

	public GeoVariableData(GeoType type, Optional<String> shortName) {
		this.type = type;
		this.shortName = shortName;
	}

	@Override
	public GeoType getType() {
		return type;
	}

	@Override
	public Optional<String> getShortName() {
		return shortName;
	}

	@Override
	public boolean isImported() {
		return imported;
	}

	public void setImported(boolean imported) {
		this.imported = imported;
	}
}
