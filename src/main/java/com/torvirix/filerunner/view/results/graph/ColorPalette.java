/*
 * Maps a value, which may be null, to a colour.
 */
package com.torvirix.filerunner.view.results.graph;

import java.awt.Color;

public interface ColorPalette {

	Color getColor(Double value);
}
