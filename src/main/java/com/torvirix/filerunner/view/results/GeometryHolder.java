/*
 * Holds a spatial value from a query as WKT text and an SRID, and parses it into a JTS Geometry
 * only when getGeo is first called. For the MSSQL provider the bytes are decoded by the SQL Server
 * driver's Geometry or Geography class, chosen by the field type. Any other provider or field type
 * leaves wkt null and srid 0 and marks the holder parsed, so getGeo returns null and toString
 * returns an empty string.
 */
package com.torvirix.filerunner.view.results;

import com.microsoft.sqlserver.jdbc.Geography;
import com.torvirix.filerunner.view.results.graph.geo.options.AGeoHandler;

import java.sql.SQLException;

import org.geotools.geometry.jts.WKTReader2;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;

public class GeometryHolder {
    private int srid;
    private Geometry geo;
    private String wkt;
    private boolean parsed = false;
    private FieldType fieldType;

    public GeometryHolder(byte[] byteData, FieldType fieldType, String provider) throws SQLException {
        this.fieldType = fieldType;
        switch (provider) {
            case "MSSQL" -> {
                switch (fieldType) {
                    case SQLGEOMETRY -> {
                        com.microsoft.sqlserver.jdbc.Geometry gg = com.microsoft.sqlserver.jdbc.Geometry.deserialize(byteData);
                        wkt = gg.toString();
                        // A zero SRID is stored as 4326, so these branches never leave srid at 0.
                        srid = gg.getSrid() == 0 ? 4326 : gg.getSrid();
                        return;
                    }
                    case SQLGEOGRAPHY -> {
                        com.microsoft.sqlserver.jdbc.Geography g = Geography.deserialize(byteData);
                        wkt = g.toString();
                        srid = g.getSrid() == 0 ? 4326 : g.getSrid();
                        return;
                    }
                }
            }
            default -> {

            }
        }

        parsed = true;

    }

    public String getWkt() {
        return wkt;
    }

    public int getSrid() {
        return srid;
    }

    public Geometry getGeo() {
        // The WKT reader is picked by SRID; parsed is set in finally, so a failed parse is tried
        // only once and later calls return null.
        if (!parsed) {
            WKTReader2 reader = AGeoHandler.getReaderFromSRID(srid).second();
            try {
                geo = reader.read(wkt);
                return geo;
            } catch (ParseException e) {
                return null;
            } finally {
                parsed = true;
            }
        }
        return geo;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    @Override
    public String toString() {
        return wkt == null ? "" : wkt;
    }
}
