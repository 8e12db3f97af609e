/*
 * Contract for saving a graph setting and getting back an earlier one that fits a given result,
 * optionally limited to one graph type.
 */
package com.torvirix.filerunner.view.results.graph.simple;

import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.GraphType;

import java.util.Optional;

public interface IGraphManager {
  void store(ISimpleGraphSetting setting);

  Optional<ISimpleGraphSetting> loadPrevious(GraphResult gr, Optional<GraphType> preferredtype);
}
