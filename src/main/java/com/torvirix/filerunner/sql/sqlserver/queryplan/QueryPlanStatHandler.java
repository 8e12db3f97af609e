/*
 * Groups per-operator execution statistics by node id, so a plan node's label can show its actual
 * rows, its estimated rows and an elapsed time. The constructor builds the map once, and the other
 * methods only read it. An id with no entries gives an empty list and an empty string.
 */
package com.torvirix.filerunner.sql.sqlserver.queryplan;

import com.torvirix.filerunner.core.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryPlanStatHandler {

    private final Map<Integer, List<QueryPlanStats>> mapList = new HashMap<>();

    public QueryPlanStatHandler(List<QueryPlanStats> stats) {

        for (QueryPlanStats qp : stats) {
            Integer nodeId = qp.getNodeId();
            if (nodeId == null) {
                // Skips an entry without a node id; later entries with ids are still grouped.
                continue;
            }
            // Each node id collects all of its entries in input order.
            mapList.computeIfAbsent(nodeId, n -> new ArrayList<>()).add(qp);
        }

    }

    public List<QueryPlanStats> getListStats(Integer nodeId) {
        return mapList.getOrDefault(nodeId, Collections.emptyList());
    }

    public String getStatsFromId(Integer nodeId) {
        List<QueryPlanStats> l = getListStats(nodeId);
        // Rows and estimates are summed, while elapsed time keeps the smallest value reported;
        // null values are skipped. Long.MAX_VALUE means no time was seen, so the duration line is
        // left out. For example, rows 10 and 5, estimates 8 and 8, and times 40 and 30 give "Rows:
        // 15 of 16" and a duration built from 30.
        Long rowCount = 0L, estimatedCount = 0L, elapsedTime = Long.MAX_VALUE;
        for (QueryPlanStats s : l) {
            Long rows = s.getRow_count();
            Long estimated = s.getEstimate_row_count();

            if (rows != null) {
                rowCount += rows;
            }

            if (estimated != null) {
                estimatedCount += estimated;
            }

            Long elapsed = s.getElapsed_time_ms();
            if (elapsed != null && elapsed < elapsedTime) {
                elapsedTime = elapsed;
            }

        }
        StringBuilder sb = new StringBuilder();
        if (!elapsedTime.equals(Long.MAX_VALUE)) {
            sb.append("\n").append(DateUtils.getDuration(elapsedTime.intValue()));
        }
        if (l.size() > 0) {
            sb.append("\n").append("Rows: ").append(rowCount).append(" of ").append(estimatedCount);
        }
        return sb.toString();
    }

}
