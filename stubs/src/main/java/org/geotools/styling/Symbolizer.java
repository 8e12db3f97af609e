// Stand-in for the outside library GeoTools (gt-main styling): one way of drawing a feature.
package org.geotools.styling;

public interface Symbolizer {
}
