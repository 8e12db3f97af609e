/*
 * Supplies SQL Server handling for query results. It filters which JDBC warnings are displayed,
 * and it intercepts a result set that carries an XML showplan, turning it into query plan panels
 * on the result pane. A per-instance counter numbers each plan built.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.sql.IResultSetProcessor;
import com.torvirix.filerunner.sql.sqlserver.queryplan.QueryPlanBuilder;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.MultiResultPane;
import com.torvirix.filerunner.view.results.QueryPlanPanel;
import com.siggemannen.core.ListUtils;

import java.sql.SQLWarning;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SQLServerResultSetProcessor implements IResultSetProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SQLServerResultSetProcessor.class);

    private long counter = 1;

    @Override
    public boolean displayWarning(SQLWarning warning) {
        // Warnings whose error code is in the listed set are not displayed.
        return !ListUtils.in(warning.getErrorCode(), 8153, 8625);
        /**
         * 8153 = warning att NULL-satser ignoreras vid aggregering
         */
    }

    @Override
    public boolean handleQueryPlan(IResultSetTable resultSet, MultiResultPane mp) {
        // Only a single-column result with exactly this header counts as a plan. With plans
        // disabled on the pane, it still returns true, so the result is claimed without being
        // shown. A build failure is logged and returns false.
        if (resultSet.getColumnCount() == 1 && resultSet.getColumnName(0).equals("Microsoft SQL Server 2005 XML Showplan")) {
            if (!mp.isQpenabled()) {
                return true;
            }

            try {
                String qplan = (String) resultSet.getValueAt(0, 0);
                QueryPlanBuilder qp = new QueryPlanBuilder();
                // The post-increment passes the current value and then advances it, so successive
                // plans from this processor get 1, 2, 3 and so on.
                List<QueryPlanPanel> plans = qp.buildGraph(qplan, mp.getQueryPlanRepo(), resultSet.getIdentifier(), counter++);
                for (QueryPlanPanel qpl : plans) {
                    mp.addQueryPlan(qpl, resultSet);
                }
                return true;
            } catch (Exception e) {
                LOGGER.error("Error generating query plan", e);
                return false;
            }
        }
        return false;
    }

}
