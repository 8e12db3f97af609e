/*
 * Holds one row of per-operator runtime statistics, read from a Node whose child elements are
 * named after the columns, such as node_id and row_count. Each field is parsed once in the
 * constructor and exposed through getters, and a missing child becomes null.
 */
package com.torvirix.filerunner.sql.sqlserver.queryplan;

import java.util.Optional;

public class QueryPlanStats {

    private final Integer nodeId, threadId;
    private final String physical_operator_name;
    private final Long estimate_row_count, row_count, open_time, close_time, elapsed_time_ms;
    public QueryPlanStats(Node node) {
        this.nodeId = getIntValue(node, "node_id");
        this.threadId = getIntValue(node, "thread_id");
        this.physical_operator_name = getValue(node,"physical_operator_name").orElse(null);
        this.estimate_row_count = getLongValue(node, "estimate_row_count");
        this.row_count = getLongValue(node, "row_count");
        this.open_time = getLongValue(node, "open_time");
        this.close_time = getLongValue(node, "close_time");
        this.elapsed_time_ms = getLongValue(node, "elapsed_time_ms");
    }

    private Integer getIntValue(Node n,String name) {
        // A child that is present but not numeric makes valueOf throw NumberFormatException out of
        // the constructor.
        return getValue(n, name).map(Integer::valueOf).orElse(null);
    }

    private Long getLongValue(Node n,String name) {
        return getValue(n, name).map(Long::valueOf).orElse(null);
    }

    private Optional<String> getValue(Node n,String name) {
        // Text of the named child node, or empty when there is no such child.
        return n.getNode(name).map(Node::getValue);
    }

    public final Integer getNodeId() {
        return nodeId;
    }

    public final Integer getThreadId() {
        return threadId;
    }

    public final String getPhysical_operator_name() {
        return physical_operator_name;
    }

    public final Long getEstimate_row_count() {
        return estimate_row_count;
    }

    public final Long getRow_count() {
        return row_count;
    }

    public final Long getOpen_time() {
        return open_time;
    }

    public final Long getClose_time() {
        return close_time;
    }

    public final Long getElapsed_time_ms() {
        return elapsed_time_ms;
    }

}
