/*
 * Runs a SQL string and returns the SQLScriptState kept for a given tab.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.filerunner.view.runners.SQLScriptState;
import com.torvirix.filerunner.view.tabs.TabContent;

public interface ISQLManager {
void runSQL(String sql);

SQLScriptState getForTab(TabContent tc);
}
