// Stand-in for the outside library GeoTools (gt-main map): the layers of a map and its viewport.
package org.geotools.map;

import java.util.ArrayList;
import java.util.List;

public class MapContent {

	private final List<Layer> layers = new ArrayList<>();
	private MapViewport viewport;

	public boolean addLayer(Layer layer) {
		return layer != null && layers.add(layer);
	}

	public List<Layer> layers() {
		return layers;
	}

	public MapViewport getViewport() {
		return viewport;
	}

	public void setViewport(MapViewport viewport) {
		this.viewport = viewport;
	}

	public void dispose() {
		layers.clear();
	}
}
