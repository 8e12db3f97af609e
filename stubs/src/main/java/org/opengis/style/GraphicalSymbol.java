// Stand-in for the outside library GeoAPI (org.opengis.style): a mark or an image that draws a point.
package org.opengis.style;

public interface GraphicalSymbol {
}
