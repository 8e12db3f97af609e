/*
 * Single-method contract for running a command against a given tab.
 */
package com.torvirix.filerunner.commands.tabs;

import com.torvirix.filerunner.view.tabs.TabContent;

@FunctionalInterface
public interface TabAction {
	void executeForTab(TabContent tc);
}
