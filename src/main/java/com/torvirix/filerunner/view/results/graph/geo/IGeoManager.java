/*
 * Declares storage and recall of geo display settings: store keeps one setting, and loadPrevious
 * looks one up for a graph result and an optional geo type.
 */
package com.torvirix.filerunner.view.results.graph.geo;

import com.torvirix.filerunner.view.results.graph.GraphResult;
import com.torvirix.filerunner.view.results.graph.geo.options.GeoType;
import com.torvirix.filerunner.view.results.graph.geo.options.IGeoSetting;

import java.util.Optional;

public interface IGeoManager {
	void store(IGeoSetting setting);

	Optional<IGeoSetting> loadPrevious(GraphResult results, Optional<GeoType> type);
}
