/*
 * Lets result handling intercept query-plan tables in a result pane and decide per SQL warning
 * whether to show it; by default every warning is shown.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.MultiResultPane;

import java.sql.SQLWarning;

public interface IResultSetProcessor {

  boolean handleQueryPlan(final IResultSetTable table, final MultiResultPane multiPane);

  default boolean displayWarning(final SQLWarning w) {
    return true;
  }
}
