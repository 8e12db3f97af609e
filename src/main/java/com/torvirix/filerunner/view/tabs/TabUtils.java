/*
 * Finds the tab under a mouse event by probing upward from the pointer in 10-pixel steps, up to
 * 200 pixels, and returns -1 when there are no tabs or no probe hits one.
 */
package com.torvirix.filerunner.view.tabs;

import java.awt.event.MouseEvent;

import javax.swing.JTabbedPane;

public class TabUtils {

	public static int getTabForMouseEvent(final JTabbedPane tab, final MouseEvent event) {

		if (tab.getTabCount() == 0) {
			return -1;
		}

		int tabTemp = -1;

		for (int offset = 0; offset >= -200; offset -= 10) {
			tabTemp = tab.getUI().tabForCoordinate(tab, event.getX(), event.getY() + offset);
			if (tabTemp > -1) {
				break;
			}
		}

		return tabTemp;

	}
}
