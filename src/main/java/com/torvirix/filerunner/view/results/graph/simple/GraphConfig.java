/*
 * Saved form of graph settings, each paired with its position in the recency list.
 */
package com.torvirix.filerunner.view.results.graph.simple;

import com.siggemannen.core.Tuple;

import java.util.ArrayList;
import java.util.List;

public class GraphConfig {
  List<Tuple<Integer, SimpleGraphSetting>> simpleGraphs = new ArrayList<>();
}
