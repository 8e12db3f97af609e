/*
 * OpenStreetMap tile source named "OpenStreetMap", the name SelectionAdapter's tile menu matches
 * to tick its radio item.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import org.jxmapviewer.OSMTileFactoryInfo;

public class OSMTileFactoryInfo2 extends OSMTileFactoryInfo {
	public OSMTileFactoryInfo2() {
		super("OpenStreetMap", "https://tile.openstreetmap.org");
	}
}
