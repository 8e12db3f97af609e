/*
 * Holds the choices made in the import dialog: the target table, the layer to read and the
 * geometry options doImport applies per feature, on top of the column settings inherited from
 * AColumnSettings.
 */
package com.torvirix.filerunner.imports.geopackage;

import com.torvirix.filerunner.imports.core.AColumnSettings;
import com.torvirix.filerunner.view.core.TextListItem;
import com.siggemannen.binding.SoftCopy;

import org.geotools.geopkg.FeatureEntry;

@SoftCopy
public class GeoSettings extends AColumnSettings {

	/**
	 * Layer picked in the dialog; doImport matches it to the reopened file by identifier only.
	 */
	private FeatureEntry featureEntry;
	private String table;
	private boolean fixUpCoordinates;
	private boolean splitGeoms;
	/**
	 * Target SRID item; a value of 0 or below, such as the dialog's -1 Keep original, means no
	 * reprojection.
	 */
	private TextListItem<Integer> sridReproject;

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public FeatureEntry getFeatureEntry() {
		return featureEntry;
	}

	public void setFeatureEntry(FeatureEntry featureEntry) {
		this.featureEntry = featureEntry;
	}

	public boolean isFixUpCoordinates() {
		return fixUpCoordinates;
	}

	public void setFixUpCoordinates(boolean fixUpCoordinates) {
		this.fixUpCoordinates = fixUpCoordinates;
	}

	public boolean isSplitGeoms() {
		return splitGeoms;
	}

	public void setSplitGeoms(boolean splitGeoms) {
		this.splitGeoms = splitGeoms;
	}

	public TextListItem<Integer> getSridReproject() {
		return sridReproject;
	}

	public void setSridReproject(TextListItem<Integer> sridReproject) {
		this.sridReproject = sridReproject;
	}

}
