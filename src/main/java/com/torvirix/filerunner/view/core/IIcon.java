/*
 * Optional icon name and colour for an item; both default to null, which renderers treat as none.
 */
package com.torvirix.filerunner.view.core;

import java.awt.Color;

public interface IIcon {
	public default String getIcon() {
		return null;
	}
	public default Color getColor() {
		return null;
	}
}
