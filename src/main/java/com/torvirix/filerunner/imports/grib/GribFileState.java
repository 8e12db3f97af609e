package com.torvirix.filerunner.imports.grib;

import com.siggemannen.gribbs.TimeGridFile;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import ucar.nc2.Variable;
import ucar.nc2.dataset.CoordinateAxis;

/**
 * A GRIB or NetCDF file opened for an import, and its variables sorted into the candidates for
 * latitude, longitude and time and the value variables. The file is opened by parse and stays
 * open until close or until another file is set.
 */
public class GribFileState implements Closeable {

    private File file;
    private TimeGridFile gribFile;
    private GeoVariables geoVariables;

    public GribFileState() {
    }

    public GribFileState(File file) {
        this.file = file;
    }

    /**
     * Closes the file opened for an earlier choice; the new one is opened by the next parse.
     */
    public void setFile(File file) {
        try {
            close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.file = file;
    }

    /**
     * The opened file, null before parse.
     */
    public TimeGridFile getGribFile() {
        return gribFile;
    }

    /**
     * Opens the file if it isn't open yet and sorts its variables: coordinate axes (latitude,
     * longitude, time, levels) are the latitude, longitude and time candidates; every other
     * variable with at least one dimension is a value variable.
     */
    public synchronized GeoVariables parse() throws IOException {
        if (gribFile == null) {
            gribFile = new TimeGridFile(file);
        }
        List<VariableWrapper> latLonTime = new ArrayList<>();
        List<VariableWrapper> geos = new ArrayList<>();
        for (Variable v : gribFile.getVariables()) {
            if (v.isCoordinateVariable() || v instanceof CoordinateAxis) {
                latLonTime.add(new VariableWrapper(v));
            } else if (v.getRank() > 0) {
                geos.add(new VariableWrapper(v));
            }
        }
        geoVariables = new GeoVariables(latLonTime, geos);
        return geoVariables;
    }

    /**
     * The result of the last parse, null before it.
     */
    public GeoVariables getGeoVariables() {
        return geoVariables;
    }

    @Override
    public synchronized void close() throws IOException {
        geoVariables = null;
        if (gribFile != null) {
            TimeGridFile f = gribFile;
            gribFile = null;
            f.close();
        }
    }

    /**
     * The variables of a file: latLonTime are offered for latitude, longitude and time, geos are
     * the values that can be imported.
     */
    public static class GeoVariables {
        public final List<VariableWrapper> latLonTime;
        public final List<VariableWrapper> geos;

        GeoVariables(List<VariableWrapper> latLonTime, List<VariableWrapper> geos) {
            this.latLonTime = latLonTime;
            this.geos = geos;
        }
    }
}
