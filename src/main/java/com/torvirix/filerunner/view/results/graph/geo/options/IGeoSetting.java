/*
 * Contract for geo graph settings: each names its GeoType, can convert to and from a storable form
 * and copy itself, and may offer a MathBuilder, which by default it does not. EMPTY_VALUE, with
 * index -1, marks an unchosen column.
 */
package com.torvirix.filerunner.view.results.graph.geo.options;

import com.torvirix.filerunner.view.core.TextListItem;
import com.torvirix.filerunner.view.results.MathBuilder;
import com.torvirix.filerunner.view.results.graph.IGraphSetting;
import com.torvirix.filerunner.view.results.graph.ResultColumnMapper;

import java.util.Optional;

public interface IGeoSetting<E extends IGeoSetting> extends IGraphSetting<E> {
	/*
	 * Placeholder for a column that is not chosen
	 */
	public static final TextListItem<Integer> EMPTY_VALUE = new TextListItem<>(-1, "<none>");

	GeoType getType();

	default Optional<MathBuilder> getMathBuilder() {
		return Optional.empty();
	}

	@Override
	Optional<E> resolveFromStorage(ResultColumnMapper resultSet);

	@Override
	E toStorage();

	IGeoSetting copy();
}
