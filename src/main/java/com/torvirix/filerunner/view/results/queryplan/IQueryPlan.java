/*
 * Wraps a query plan object of type E so it can be shown as QueryPlanPanel views, exported,
 * rendered as a string and refreshed from another plan object, and it must be closed after use.
 */
package com.torvirix.filerunner.view.results.queryplan;

import com.torvirix.filerunner.export.ExportResult;
import com.torvirix.filerunner.view.results.QueryPlanPanel;

import java.io.Closeable;
import java.util.List;
import java.util.Optional;

public interface IQueryPlan<E> extends Closeable {

    E getQueryPlanObject();

    List<QueryPlanPanel> getQueryPlanPanels();

    List<QueryPlanPanel> createQueryPlanPanels(boolean includeAll);

    <X> void updateFrom(X queryPlanObject);

    Optional<ExportResult> export();

    String getStringRepresentation();
}
