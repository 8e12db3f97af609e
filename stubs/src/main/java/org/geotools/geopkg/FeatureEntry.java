// Stand-in for the outside library GeoTools (gt-geopkg): describes one feature table of a GeoPackage (or one layer of another geo file).
package org.geotools.geopkg;

public class FeatureEntry {

	private String tableName;
	private String identifier;
	private String geometryColumn;
	private Integer srid;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getGeometryColumn() {
		return geometryColumn;
	}

	public void setGeometryColumn(String geometryColumn) {
		this.geometryColumn = geometryColumn;
	}

	public Integer getSrid() {
		return srid;
	}

	public void setSrid(Integer srid) {
		this.srid = srid;
	}

	@Override
	public String toString() {
		return identifier != null ? identifier : tableName;
	}
}
