/*
 * Holds one SQL Server plan as XML text and builds its graph panels through QueryPlanBuilder. With
 * lazyload the build waits for the first getQueryPlanPanels call; otherwise it happens in the
 * constructor. The constructed flag makes that build happen once. updateFrom pushes live progress
 * statistics into the cells of the first built panel. close releases the graphs and clears the
 * extra data.
 */
package com.torvirix.filerunner.sql.sqlserver.queryplan;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;
import com.torvirix.filerunner.export.ExportResult;
import com.torvirix.filerunner.export.raw.RawExportAction;
import com.torvirix.filerunner.export.raw.RawSetting;
import com.torvirix.filerunner.view.activity.DefaultActivity;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.QueryPlanPanel;
import com.torvirix.filerunner.view.results.ResultTableHandler;
import com.torvirix.filerunner.view.results.queryplan.IQueryPlan;
import com.siggemannen.core.Tuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.swing.filechooser.FileNameExtensionFilter;

public class SQLServerQueryPlan implements IQueryPlan<String> {
    private String plan;
    private boolean addStatementText;
    /**
     * When true, the constructor skips building, and queryPanels stays null until
     * getQueryPlanPanels is called.
     */
    private boolean lazyload;
    private List<QueryPlanPanel> queryPanels;
    /**
     * Passed to every build. It starts as the caller's map, and updateFrom replaces it with a copy
     * of the activity's extra fields.
     */
    private Map<String, Object> extra;

    private boolean constructed = false;

    public SQLServerQueryPlan(String plan, boolean addStatementText, boolean lazyload, Map<String, Object> extra) {
        this.plan = plan;
        this.addStatementText = addStatementText;
        this.lazyload = lazyload;
        this.extra = extra;
        if (!lazyload) {
            this.queryPanels = new QueryPlanBuilder().buildGraph(plan, addStatementText, extra);
            this.constructed = true;
        }
    }


    @Override
    public void close() throws IOException {
        // After close, getQueryPlanPanels returns the empty list if the panels had been built. If
        // they never were, a later call still builds them.
        if (queryPanels != null) {
            for (QueryPlanPanel panel : queryPanels) {
                panel.getGraph().close();
            }
        }
        if (extra != null) {
            extra.clear();
        }
        queryPanels = Collections.EMPTY_LIST;
    }

    @Override
    public String getQueryPlanObject() {
        return plan;
    }

    @Override
    public List<QueryPlanPanel> getQueryPlanPanels() {
        if (constructed) {
            return queryPanels;
        }
        this.queryPanels = new QueryPlanBuilder().buildGraph(plan, addStatementText, extra);
        this.constructed = true;
        return queryPanels;
    }


    @Override
    public <X> void updateFrom(X ac) {
        // Runs only once panels exist, so a lazily loaded plan that was never displayed ignores
        // progress updates.
        if (queryPanels == null || queryPanels.size() == 0) {
            return;
        }
        if (ac instanceof DefaultActivity) {
            Map<String, Object> extraFields = ((DefaultActivity) ac).getExtraFields();
            // The extra fields are copied, so later changes on the activity do not reach this plan
            // until the next update. Later rebuilds pass this copy to QueryPlanBuilder.
            extra = new HashMap<>(extraFields);
            String xmlStats = (String) extraFields.get("PROGRESS_XML");
            List<QueryPlanStats> qps = new ArrayList<>();
            if (xmlStats != null) {
                // The progress XML is parsed with "progress" as the root element, and each child
                // element becomes one statistics entry.
                Node parse = new XmlParser().parse(xmlStats, "progress");
                for (Node nx : parse.getNodes()) {
                    qps.add(new QueryPlanStats(nx));
                }
            }
            QueryPlanStatHandler handler = new QueryPlanStatHandler(qps);
            mxGraphModel model = (mxGraphModel) queryPanels.get(0).getGraph().getModel();
            for (QueryPlanStats q : qps) {
                // Cells are found by the id "NodeId" plus the plan node id, and only in the first
                // panel's model. Entries with no matching cell are skipped.
                Object cell = model.getCell("NodeId" + q.getNodeId());
                if (cell instanceof mxCell) {
                    mxCell xcell = (mxCell) cell;
                    Object value = xcell.getValue();
                    if (value instanceof Tuple) {
                        Tuple nodeTuple = (Tuple) value;
                        String statsFromId = handler.getStatsFromId(q.getNodeId());
                        // The graph is asked to redraw a label only when the statistics text has
                        // changed, which avoids repainting cells whose numbers are the same.
                        if (!Objects.equals(statsFromId, ((QueryPlanBuilder.NodeItem) nodeTuple.second()).getExtra())) {
                            ((QueryPlanBuilder.NodeItem) nodeTuple.second()).setExtra(statsFromId);
                            queryPanels.get(0).getGraph().cellLabelChanged(xcell, xcell.getValue(), true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts export calls and is used only to number the suggested file name.
     */
    private int counter;

    @Override
    public Optional<ExportResult> export() {
        return ResultTableHandler.exportData(Collections.emptyList(), false, new RawExportAction("Export", null) {
            @Override
            public RawSetting getPreferences(List<IResultSetTable> model, boolean selectionOnly) {
                // only the first export gets a number, taken after the counter has been increased
                return new RawSetting(plan, "queryplan" + (counter++ == 0 ? String.valueOf(counter) : "") + ".sqlplan",
                        new FileNameExtensionFilter("SQL plans (*.sqlplan)", "sqlplan"),
                        new FileNameExtensionFilter("XML (*.xml)", "xml"));
            }
        });
    }

    @Override
    public String getStringRepresentation() {
        return plan;
    }

    @Override
    public List<QueryPlanPanel> createQueryPlanPanels(boolean addStatementText) {
        // Builds a fresh set of panels on every call with the given statement-text flag. The
        // result is not cached and does not replace queryPanels.
        return new QueryPlanBuilder().buildGraph(plan, addStatementText, extra);
    }


}
