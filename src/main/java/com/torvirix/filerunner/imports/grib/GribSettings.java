/*
 * Holds the dialog's choices for a GRIB import: target table, lat, lon and time variables, geo
 * variables, coordinate fix-up and preview row limit.
 */
package com.torvirix.filerunner.imports.grib;

import com.torvirix.filerunner.imports.core.AColumnSettings;
import com.siggemannen.binding.SoftCopy;

import java.util.ArrayList;
import java.util.List;

@SoftCopy
public class GribSettings extends AColumnSettings {
    private VariableWrapper lat;
    private VariableWrapper lon;
    /**
     * Null means the file is imported without a time variable.
     */
    private VariableWrapper time;
    /**
     * Has no setter; callers change the returned list itself. Its first entry is used as the main
     * dimension.
     */
    private final List<VariableWrapper> geos = new ArrayList<>();
    private String table;
    private boolean fixUpCoordinates;
    /**
     * Preview stops collecting rows after this many.
     */
    private int previewRows = 1000;

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public boolean isFixUpCoordinates() {
        return fixUpCoordinates;
    }

    public void setFixUpCoordinates(boolean fixUpCoordinates) {
        this.fixUpCoordinates = fixUpCoordinates;
    }

    public VariableWrapper getLat() {
        return lat;
    }

    public void setLat(VariableWrapper lat) {
        this.lat = lat;
    }

    public VariableWrapper getLon() {
        return lon;
    }

    public void setLon(VariableWrapper lon) {
        this.lon = lon;
    }

    public VariableWrapper getTime() {
        return time;
    }

    public void setTime(VariableWrapper time) {
        this.time = time;
    }

    public List<VariableWrapper> getGeos() {
        return geos;
    }

    public int getPreviewRows() {
        return previewRows;
    }

    public void setPreviewRows(int previewRows) {
        this.previewRows = previewRows;
    }
}
