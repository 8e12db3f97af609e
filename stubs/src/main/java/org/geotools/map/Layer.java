// Stand-in for the outside library GeoTools (gt-main map): one layer of map content.
package org.geotools.map;

public abstract class Layer {
}
