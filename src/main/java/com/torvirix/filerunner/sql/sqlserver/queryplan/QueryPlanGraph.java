/*
 * Renders query plan cells in a JGraphX graph. Labels come from each cell's value, which may be an
 * edge, a (Node, NodeItem) tuple, a plain Node or any other object. Node cells get a fixed 34 by
 * 34 size, and connecting, deleting and editing are all refused. Tooltips are not handed back to
 * mxGraph: getToolTipForCell builds an HTML summary of a node and shows it in a focusable tip at
 * the mouse point stored by setEvent, so setEvent must run before a tooltip is requested. close
 * disposes the tip and drops both references, so the tip methods must not be called afterwards.
 */
package com.torvirix.filerunner.sql.sqlserver.queryplan;

import com.mxgraph.util.mxRectangle;
import com.mxgraph.view.mxGraph;
import com.torvirix.filerunner.core.StringUtils;
import com.siggemannen.core.Tuple;

import java.awt.event.MouseEvent;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.JComponent;

import org.fife.ui.rsyntaxtextarea.focusabletip.FocusableComponentTip;

public final class QueryPlanGraph extends mxGraph implements Closeable {

    /**
     * Tip window for the tooltip HTML, created for the component given to the constructor and set
     * to null by close.
     */
    private FocusableComponentTip fc;

    /**
     * Latest mouse event, whose point positions the tip; it stays null until setEvent is called.
     */
    private MouseEvent e;

    QueryPlanGraph(JComponent j) {
        fc = new FocusableComponentTip(j, null);
    }

    public void setEvent(MouseEvent e) {
        this.e = e;
    }

    @Override
    public String convertValueToString(Object cell) {
        // Edge values return their own label. A Tuple whose first element is a Node is unwrapped,
        // and its second element, cast to NodeItem, adds extra text after the operator info.
        Object result = this.model.getValue(cell);

        QueryPlanBuilder.NodeItem nodeItem = null;

        if (result == null) {
            return "";
        }

        if (result instanceof NodeEdge) {
            return ((NodeEdge) result).getLabel();
        }

        if (result instanceof Tuple) {
            Object first = ((Tuple<?, ?>) result).first();
            Object second = ((Tuple<?, ?>) result).second();
            if (first instanceof Node) {
                result = first;
                nodeItem = (QueryPlanBuilder.NodeItem) second;
            }
        }

        // Labels are padded to at least five lines
        if (!(result instanceof Node)) {
            // Values that are not Node, including tuples whose first element is not a Node, use
            // toString. For example, "a\nb" splits into 2 lines, so 3 newlines are appended.
            String res = result.toString();
            if (res.split("\n").length < 5) {
                res += StringUtils.repeat("\n", 5 - res.split("\n").length);
            }
            return res;
        }

        Node n = (Node) result;
        // Node text comes from QueryPlanUtils.getInfoForRelOp, gets the tuple's extra text when
        // there is one, and is then padded the same way.
        String s = QueryPlanUtils.getInfoForRelOp(n);

        if (nodeItem != null) {
            s += nodeItem.getExtra();
        }

        if (s.split("\n").length < 5) {
            s += StringUtils.repeat("\n", 5 - s.split("\n").length);
        }
        return s;

    }

    @Override
    public mxRectangle getPreferredSizeForCell(Object cell) {
        mxRectangle size = super.getPreferredSizeForCell(cell);
        // Only non-edge cells are forced to 34 by 34, whatever their label; edges keep the size
        // mxGraph computed.
        if (!(this.model.getValue(cell) instanceof NodeEdge)) {
            size.setHeight(34);
            size.setWidth(34);
        }

        return size;
    }

    @Override
    public String getToolTipForCell(Object cell) {
        // Always returns null, so mxGraph shows no standard tooltip and the text goes to the
        // focusable tip instead. A null text closes any open tip.
        String s = getRealToolTip(cell);
        if (s == null) {
            fc.possiblyDisposeOfTipWindow();
        } else {
            fc.setImageBase(null);
            fc.toolTipRequested(e.getPoint(), s);
        }
        return null;
    }

    private String getRealToolTip(Object cell) {

        // A Tuple is unwrapped to its first element. Values that are not a Node fall back to
        // mxGraph's default tooltip.
        Object result = this.model.getValue(cell);

        if (result instanceof Tuple) {
            Tuple<Node, QueryPlanBuilder.NodeItem> nodeTuple = (Tuple<Node, QueryPlanBuilder.NodeItem>) result;
            result = nodeTuple.first();
        }

        if (!(result instanceof Node)) {
            return super.getToolTipForCell(cell);
        }

        Node n = (Node) result;
        StringBuilder sb = new StringBuilder();
        // Sections are appended in a fixed order: per-thread runtime counters, attributes, seek
        // predicates and selection, sort columns, then output columns.
        sb.append("<html>");

        // If RunTimeInformation or RunTimeCountersPerThread is absent, nothing is added here.
        n.getTransientNode("RunTimeInformation").flatMap(rt -> rt.getNode("RunTimeCountersPerThread"))
                .map(rValue -> rValue.getAttributes())
                .ifPresent(e -> e.stream().forEachOrdered(runtimeAttribute -> sb.append("<b>")
                        .append(runtimeAttribute.getName()).append("</b>").append(": ")
                        .append(runtimeAttribute.getValue()).append("<br>")));

        for (Attribute attribute : n.getAttributes()) {
            sb.append("<b>").append(attribute.getName()).append("</b>").append(": ").append(attribute.getValue())
                    .append("<br>");
        }

        // PhysicalOp chooses the child element that holds the predicates. Seeks and scans on an
        // index both map to IndexScan, and other names lose their spaces. For example, "Clustered
        // Index Scan" becomes IndexScan and "Table Scan" becomes TableScan.
        String physOp = n.getAttributeValue("PhysicalOp");
        if (physOp != null) {
            if (physOp.contains("Index Seek") || physOp.contains("Index Scan")) {
                physOp = "IndexScan";
            } else {
                if (physOp.contains("Hash Match")) {

                    // Hash Match prints the probe residual from its Hash element and keeps its
                    // name unchanged, space included, for the later lookups.
                    n.getTraversalNode("Hash").getNode("ProbeResidual", "ScalarOperator").ifExists(so -> sb
                            .append("<br><b>ProbeResidual:</b><br>").append(escape(so.getAttributeValue("ScalarString"))));

                } else {
                    physOp = physOp.replace(" ", "");
                }

            }

            // Collects the SeekPredicateNew elements; without SeekPredicates the list is empty and
            // no Predicates section appears.
            List<Node> preds = n.getTraversalNode(physOp).getNode("SeekPredicates").getNode()
                    .map(f -> f.getNodes("SeekPredicateNew")).orElse(Collections.EMPTY_LIST);

            StringBuilder sb2 = new StringBuilder();

            int counter = 0;

            for (Node predicate : preds) {
                ++counter;
                // The heading is written only before the first predicate, and numbers such as [1]
                // appear only when there are two or more predicates.
                if (counter == 1) {
                    sb2.append("<br><b>Predicates:</b>");
                }
                if (preds.size() > 1) {
                    sb2.append("<br>[").append(counter).append("]:");
                }
                List<Node> seekKeys = predicate.getNodes("SeekKeys");
                for (Node seekNode : seekKeys) {
                    // Each seek key may have a prefix, a start and an end range, and ScanRangeType
                    // renders each of them.
                    Optional<ScanRangeType> pfNode = getScanRangeType(seekNode.getNode("Prefix"));
                    Optional<ScanRangeType> startRangeNode = getScanRangeType(seekNode.getNode("StartRange"));
                    Optional<ScanRangeType> endRange = getScanRangeType(seekNode.getNode("EndRange"));

                    List<Node> isNotNull = seekNode.getNode("IsNotNull").map(mn -> mn.getNodes("ColumnReference"))
                            .orElse(Collections.EMPTY_LIST);

                    pfNode.ifPresent(p -> sb2.append("<br><b>Prefix:</b><br>").append(p.toString()));

                    startRangeNode.ifPresent(p -> sb2.append("<br><b>Start: </b>").append(p.toString()));
                    endRange.ifPresent(p -> sb2.append("<br><b>End: </b>").append(p.toString()));

                    // IsNotNull columns are listed one per line as table.column.
                    if (isNotNull.size() > 0) {
                        sb2.append("<br><b>Not nulls:</b><br>");

                        for (int i = 0; i < isNotNull.size(); i++) {
                            if (i > 0) {
                                sb2.append("<br>");
                            }
                            sb2.append(getTableAndColumn(isNotNull.get(i)));
                        }

                    }

                }
            }

            sb.append(sb2);

            // Residual filter of the operator, escaped so its comparison signs show as text in the
            // HTML.
            n.getTraversalNode(physOp).getNode("Predicate", "ScalarOperator").ifExists(
                    so -> sb.append("<br><b>Selection:</b><br>").append(escape(so.getAttributeValue("ScalarString"))));
        }

        List<Node> sort = new ArrayList<>();

        // Only OrderByColumn children that have a ColumnReference are listed. The Sort heading
        // comes with the first such column, and Ascending equal to "0" adds DESC.
        n.getTraversalNode("Sort").getNode("OrderBy").ifExists(no -> {
            no.getNodes().forEach(nm -> {
                Optional<Node> col = nm.getNode("ColumnReference");
                if (col.isPresent() && nm.getName().equals("OrderByColumn")) {
                    sort.add(col.get());
                    if (sort.size() == 1) {
                        sb.append("<br><b>Sort: </b><br>");
                    }
                    sb.append("<b>Column: </b>").append(getTableAndColumn(col.get()))
                            .append("0".equals(nm.getAttributeValue("Ascending")) ? " DESC" : "").append("<br>");

                }

            });
        });

        List<Node> references = new ArrayList<>();
        // Output columns are the ColumnReference children of OutputList; the heading appears only
        // when at least one exists.
        n.getTransientNode("OutputList").ifPresent(nx -> references.addAll(nx.getNodes().stream()
                .filter(node -> node.getName().equals("ColumnReference")).collect(Collectors.toList())));

        if (references.size() > 0) {
            sb.append("<br><b>Output list: </b><br>");
        }

        references.forEach(r -> sb.append("<b>").append("Column").append(": </b>").append(getTableAndColumn(r))
                .append("<br>"));

        sb.append("</html>");

        return sb.toString();
    }

    /**
     * Wraps a present node in ScanRangeType and keeps an empty Optional empty.
     */
    private Optional<ScanRangeType> getScanRangeType(Optional<Node> node) {
        if (!node.isPresent()) {
            return Optional.empty();
        }
        return Optional.of(new ScanRangeType(node.get()));
    }

    /**
     * Turns angle brackets into entities so expression text shows literally in the HTML tooltip;
     * null passes through unchanged.
     */
    private static String escape(String value) {
        if (value == null) {
            return value;
        }
        return value.replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Builds table.column from a ColumnReference, with both parts unescaped by QueryPlanUtils.
     * Without a Table attribute, only the column is returned.
     */
    private String getTableAndColumn(Node node) {
        String temp;
        temp = node.getAttributeValue("Table");
        if (temp != null) {
            temp = QueryPlanUtils.unescape(temp) + ".";
        } else {
            temp = "";
        }
        temp += QueryPlanUtils.unescape(node.getAttributeValue("Column"));
        return temp;
    }

    /**
     * One seek range, pairing range columns with range expressions by position.
     */
    private class ScanRangeType {

        List<String> tableColumns = new ArrayList<>();
        List<String> scalarOperator = new ArrayList<>();
        String scanType;

        public ScanRangeType(Node scanRangeNode) {
            this.scanType = scanRangeNode.getAttributeValue("ScanType");

            List<Node> columns = scanRangeNode.getNode("RangeColumns").map(n -> n.getNodes("ColumnReference"))
                    .orElse(Collections.EMPTY_LIST);

            List<Node> exps = scanRangeNode.getNode("RangeExpressions").map(n -> n.getNodes("ScalarOperator"))
                    .orElse(Collections.EMPTY_LIST);

            for (Node n : columns) {
                String s = getTableAndColumn(n);
                tableColumns.add(s);
            }

            for (Node n : exps) {
                scalarOperator.add(escape(n.getAttributeValue("ScalarString")));
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            // Pairs are matched by index and stop at the shorter list, so extra columns or
            // expressions are dropped. Pairs are joined with semicolons, for example "t.a = 1;t.b
            // = 2".
            for (int i = 0; i < Math.min(tableColumns.size(), scalarOperator.size()); i++) {

                String tableColumn = tableColumns.get(i);
                String scalarOperators = scalarOperator.get(i);

                if (i > 0) {
                    sb.append(";");
                }

                // The operator is escaped because "<" and ">" would otherwise be read as HTML.
                sb.append(tableColumn).append(" ").append(escape(getScanType())).append(" ").append(scalarOperators);
            }

            return sb.toString();

        }

        /**
         * Maps ScanType codes to comparison symbols. Unknown codes are shown as they are, and a
         * missing one as "?".
         */
        private String getScanType() {
            if (scanType == null) {
                return "?";
            }
            switch (scanType) {
                case "EQ":
                    return "=";
                case "LT":
                    return "<";
                case "GT":
                    return ">";
                case "LE":
                    return "<=";
                case "GE":
                    return ">=";
                default:
                    return scanType;
            }
        }

    }

    /**
     * The plan is read-only: cells cannot be connected, disconnected, deleted or edited.
     */
    @Override
    public boolean isCellConnectable(Object cell) {
        return false;
    }

    @Override
    public boolean isCellDisconnectable(Object cell, Object terminal, boolean source) {
        return false;
    }

    @Override
    public boolean isCellDeletable(Object cell) {
        return false;
    }

    @Override
    public boolean isCellEditable(Object cell) {
        return false;
    }

    @Override
    public void close() throws IOException {
        // Disposes the tip first, since fc is null afterwards.
        fc.possiblyDisposeOfTipWindow();
        e = null;
        fc = null;
    }

    /**
     * Closes the current tip window, if any, but keeps the tip for later requests.
     */
    public void removeFocusableTip() {
        fc.possiblyDisposeOfTipWindow();
    }

}
