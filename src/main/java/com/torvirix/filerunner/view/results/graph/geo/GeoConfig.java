/*
 * Holds the map view's choices: lists of single-point, heat-map and trip geometry options, each
 * paired with an integer, plus a playback speed that starts at FAST. The fields are
 * package-private and are read and set directly by code in the same package.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.view.results.graph.geo.options.FromToGeo;
import com.torvirix.filerunner.view.results.graph.geo.options.SingleGeo;
import com.siggemannen.core.Tuple;

import java.util.ArrayList;
import java.util.List;

public class GeoConfig {

	List<Tuple<Integer, SingleGeo>> singleGeos = new ArrayList<>();
	List<Tuple<Integer, SingleGeo>> heatMapGeos = new ArrayList<>();
	List<Tuple<Integer, FromToGeo>> tripGeos = new ArrayList<>();
	PlaySpeed playSpeed = PlaySpeed.FAST;
}
