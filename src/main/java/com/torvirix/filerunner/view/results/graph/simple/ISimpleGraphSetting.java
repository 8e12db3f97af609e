/*
 * Graph setting tied to a graph type. It is self-typed through E, so both its stored form and its
 * resolution against a result's columns come back as the concrete setting type.
 */
package com.torvirix.filerunner.view.results.graph.simple;

import com.torvirix.filerunner.view.results.graph.GraphType;
import com.torvirix.filerunner.view.results.graph.IGraphSetting;
import com.torvirix.filerunner.view.results.graph.ResultColumnMapper;

import java.util.Optional;

public interface ISimpleGraphSetting<E extends ISimpleGraphSetting> extends IGraphSetting<E> {
  GraphType getType();

  @Override
  Optional<E> resolveFromStorage(ResultColumnMapper columnMapper);

  @Override
  E toStorage();
}
