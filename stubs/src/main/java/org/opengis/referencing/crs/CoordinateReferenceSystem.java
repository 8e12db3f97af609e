// Stand-in for the outside library GeoAPI (org.opengis.referencing): a coordinate reference system.
package org.opengis.referencing.crs;

public interface CoordinateReferenceSystem {
}
