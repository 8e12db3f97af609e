/*
 * Turns SQL Server execution-plan nodes into drawing data for an mxGraph view: icon styles for
 * operator vertices, label text for each RelOp, and labels and line styles for edges.
 * createQPGraph registers one stylesheet entry per known operator or statement and fills
 * STYLE_MAP, which getStyleForNode then reads. That makes createQPGraph the first call; until it
 * runs, every node falls back to DEFAULT_STYLE. Edge helpers use actual row counts from
 * RunTimeInformation when present and fall back to EstimateRows otherwise. unescape strips SQL
 * bracket quoting from identifiers shown in labels.
 */
package com.torvirix.filerunner.sql.sqlserver.queryplan;

import com.mxgraph.util.mxConstants;
import com.mxgraph.view.mxStylesheet;
import com.torvirix.filerunner.core.StringUtils;
import com.siggemannen.core.ListUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.JComponent;

public class QueryPlanUtils {
    private static final String CLUSTERED_INDEX_SCAN = "Clustered Index Scan";
    private static final String CLUSTERED_INDEX_SEEK = "Clustered Index Seek";

    private static final String COMPUTE_SCALAR = "Compute Scalar";

    private static final String SELECT = "SELECT";
    private static final String SELECT_INTO = "SELECT INTO";
    private static final String INSERT = "INSERT";
    private static final String UPDATE = "UPDATE";
    private static final String DELETE = "DELETE";

    private static final String INDEX_INSERT = "Index Insert";
    private static final String CLUSTERED_INDEX_INSERT = "Clustered Index Insert";
    private static final String INDEX_SEEK = "Index Seek";
    private static final String INDEX_SCAN = "Index Scan";


    private static final String NESTED_LOOPS = "Nested Loops";
    private static final String HASH_MATCH = "Hash Match";
    private static final String DEFAULT_STYLE = "DEFAULT_STYLE";
    private static final String TABLE_SCAN = "Table Scan";

    private static final String TABLE_INSERT = "Table Insert";

    private static final String TABLE_UPDATE = "Table Update";
    private static final String TABLE_SPOOL = "Table Spool";
    private static final String TABLE_VALUED_FUNCTION = "Table-valued function";
    private static final String INDEX_SPOOL = "Index Spool";

    private static final String SORT = "Sort";

    private static final String FILTER = "Filter";

    private static final String SEQUENCE = "Sequence";

    private static final String TOP = "Top";

    /**
     * Builds the graph and registers each operator style, the fallback DEFAULT_STYLE and the
     * name-to-style mapping. STYLE_MAP is static and shared, so each call puts the same entries
     * again rather than adding new ones.
     */
    public static QueryPlanGraph createQPGraph(JComponent j) {
        QueryPlanGraph mx = new QueryPlanGraph(j);
        mxStylesheet stylesheet = mx.getStylesheet();
        createStyle(stylesheet, CLUSTERED_INDEX_SCAN, "clustered_index_scan.png");
        createStyle(stylesheet, CLUSTERED_INDEX_SEEK, "clustered_index_seek.png");
        createStyle(stylesheet, CLUSTERED_INDEX_INSERT, "index_up.png");
        createStyle(stylesheet, COMPUTE_SCALAR, "scalar.png");

        createStyle(stylesheet, SELECT, "table_sql_select.png");
        createStyle(stylesheet, INSERT, "table_sql_add.png");
        createStyle(stylesheet, UPDATE, "table_sql_refresh.png");
        createStyle(stylesheet, DELETE, "table_sql_delete.png");

        createStyle(stylesheet, INDEX_INSERT, "index_add.png");

        createStyle(stylesheet, NESTED_LOOPS, "nested_loop.png");
        createStyle(stylesheet, INDEX_SEEK, "index_seek.png");
        createStyle(stylesheet, TABLE_SCAN, "table_selection_all.png");

        createStyle(stylesheet, SORT, "sort_descending.png");
        createStyle(stylesheet, INDEX_SCAN, "index_down.png");

        createStyle(stylesheet, FILTER, "table_selection_row.png");

        createStyle(stylesheet, TABLE_INSERT, "table_insert.png");
        createStyle(stylesheet, TABLE_SPOOL, "table_spool.png");

        createStyle(stylesheet, INDEX_SPOOL, "index_spool.png");

        createStyle(stylesheet, TABLE_VALUED_FUNCTION, "table_function.png");
        createStyle(stylesheet, SEQUENCE, "sequence.png");
        createStyle(stylesheet, TOP, "top.png");

        // Fallback style for nodes with no icon: it keeps the label below the cell and the edge
        // spacing of the icon styles, but sets no shape or image.
        Hashtable<String, Object> defaultStyle = new Hashtable<>();
        defaultStyle.put(mxConstants.STYLE_VERTICAL_LABEL_POSITION, "bottom");
        defaultStyle.put(mxConstants.STYLE_VERTICAL_ALIGN, "top");
        defaultStyle.put(mxConstants.STYLE_TARGET_PERIMETER_SPACING, 10);
        defaultStyle.put(mxConstants.STYLE_SOURCE_PERIMETER_SPACING, 10);
        defaultStyle.put(mxConstants.STYLE_PERIMETER_SPACING, 5);
        stylesheet.putCellStyle(DEFAULT_STYLE, defaultStyle);

        // Keys are the StatementType or PhysicalOp values found in the plan, and values are
        // stylesheet names. Two names reuse another icon: SELECT INTO draws as SELECT and Table
        // Update draws as UPDATE.
        STYLE_MAP.put(CLUSTERED_INDEX_SCAN, CLUSTERED_INDEX_SCAN);
        STYLE_MAP.put(CLUSTERED_INDEX_SEEK, CLUSTERED_INDEX_SEEK);
        STYLE_MAP.put(COMPUTE_SCALAR, COMPUTE_SCALAR);
        STYLE_MAP.put(SELECT, SELECT);
        STYLE_MAP.put(INSERT, INSERT);
        STYLE_MAP.put(UPDATE, UPDATE);
        STYLE_MAP.put(DELETE, DELETE);
        STYLE_MAP.put(SELECT_INTO, SELECT);
        STYLE_MAP.put(NESTED_LOOPS, NESTED_LOOPS);
        STYLE_MAP.put(INDEX_SEEK, INDEX_SEEK);
        STYLE_MAP.put(TABLE_SCAN, TABLE_SCAN);
        STYLE_MAP.put(INDEX_INSERT, INDEX_INSERT);
        STYLE_MAP.put(SORT, SORT);
        STYLE_MAP.put(INDEX_SCAN, INDEX_SCAN);
        STYLE_MAP.put(CLUSTERED_INDEX_INSERT, CLUSTERED_INDEX_INSERT);
        STYLE_MAP.put(FILTER, FILTER);
        STYLE_MAP.put(TABLE_INSERT, TABLE_INSERT);

        STYLE_MAP.put(TABLE_UPDATE, UPDATE);
        STYLE_MAP.put(TABLE_SPOOL, TABLE_SPOOL);
        STYLE_MAP.put(INDEX_SPOOL, INDEX_SPOOL);

        STYLE_MAP.put(TABLE_VALUED_FUNCTION, TABLE_VALUED_FUNCTION);
        STYLE_MAP.put(SEQUENCE, SEQUENCE);
        STYLE_MAP.put(TOP, TOP);

        return mx;
    }

    /**
     * Written only by createQPGraph. While it is empty, getStyleForNode returns DEFAULT_STYLE for
     * every node.
     */
    private static final Map<String, String> STYLE_MAP = new HashMap<>();

    /**
     * The StatementType attribute is checked first, so statement nodes get their icon whatever
     * their element name. Only elements named RelOp are then matched by PhysicalOp. For example, a
     * RelOp with PhysicalOp "Sort" maps to the "Sort" style, and an unmapped operator gets
     * DEFAULT_STYLE.
     */
    public static String getStyleForNode(Node n) {
        String type = n.getAttributeValue("StatementType");
        String val = STYLE_MAP.get(type);
        if (val != null) {
            return val;
        }
        String name = n.getName();
        if (name.equals("RelOp")) {
            String op = n.getAttributeValue("PhysicalOp");
            return STYLE_MAP.getOrDefault(op, DEFAULT_STYLE);
        }
        return DEFAULT_STYLE;
    }

    /**
     * Builds a multi-line vertex label chosen by PhysicalOp. Joins and spools show the physical
     * and logical operator. Top shows its expression. Index and table operators add the object
     * they touch, read from the child element that matches their kind. Any other operator shows
     * only its physical name.
     */
    public static String getInfoForRelOp(Node relOp) {
        String logicalOperation = relOp.getAttributeValue("LogicalOp");
        String pOp = relOp.getAttributeValue("PhysicalOp");
        StringBuilder sb = new StringBuilder();

        // One leading newline is inserted before the text, then the logical operation in
        // parentheses on its own line, e.g. "\nNested Loops\n(Inner Join)".
        if (NESTED_LOOPS.equals(pOp) || TABLE_SPOOL.equals(pOp) || INDEX_SPOOL.equals(pOp) || HASH_MATCH.equals(pOp)) {
            sb.insert(0, "\n").append(pOp).append("\n").append("(").append(logicalOperation).append(")");
        } else if (TOP.equals(pOp)) {
            extractTop(relOp, pOp, sb);
        } else if (ListUtils.in(pOp, INDEX_INSERT, CLUSTERED_INDEX_INSERT, TABLE_INSERT, TABLE_UPDATE)) {
            extractTable(relOp, pOp, sb, "Update");
        } else if (ListUtils.in(pOp, INDEX_SEEK, CLUSTERED_INDEX_SCAN, CLUSTERED_INDEX_SEEK, INDEX_SCAN)) {
            extractTable(relOp, pOp, sb, "IndexScan");
        } else if (TABLE_SCAN.equals(pOp)) {
            extractTable(relOp, pOp, sb, "TableScan");
        } else if (TABLE_VALUED_FUNCTION.equals(pOp)) {
            extractTable(relOp, pOp, sb, "TableValuedFunction");
        } else {
            sb.append(pOp);
        }
        return sb.toString();
    }

    /**
     * Finds the first of the given op element or the scalar insert, update or delete elements,
     * then its Object child, and formats that child with getIndexTable. If none is found, only the
     * operator name follows the three leading newlines.
     */
    private static void extractTable(Node relOp, String pOp, StringBuilder sb, String op) {
        Optional<String> s = relOp.getFirstTransientNode(op, "ScalarInsert", "ScalarUpdate", "ScalarDelete")
                .flatMap(n -> n.getNode("Object"))
                .map(getIndexTable());
        sb.insert(0, "\n\n\n").append(pOp).append(s.orElse(""));
    }

    /**
     * Takes the Top operator's ScalarString, strips any wrapping parentheses and puts back one
     * pair. For example, "((10))" becomes "Top (10)". If the TopExpression or ScalarOperator
     * element is missing, nothing is appended and the label stays empty.
     */
    private static void extractTop(Node relOp, String pOp, StringBuilder sb) {
        relOp.getTransientNode(pOp).flatMap(n -> n.getNode("TopExpression"))
                .flatMap(n -> n.getNode("ScalarOperator"))
                .ifPresent(str -> sb.append(pOp).append(" ")
                        .append(new StringBuilder("(")
                                .append(QueryPlanUtils.unescape(str.getAttributeValue("ScalarString"), "(", ")"))
                                .append(")").toString()));
    }

    /**
     * Formats an Object element as a newline, then "database\n" if present, then the unbracketed
     * table, then the alias and finally the index part.
     */
    private static Function<? super Node, ? extends String> getIndexTable() {
        return mx -> {
            String table = unescape(mx.getAttributeValue("Table"));
            String alias = mx.getAttributeValue("Alias");
            // The alias is left out when it is absent or equal to the table once unbracketed.
            // Otherwise it is appended as written, brackets included. For example, Table
            // "[Orders]" with Alias "[o]" gives "Orders [o]".
            if (alias == null) {
                alias = "";
            } else if (unescape(alias).equals(table)) {
                alias = "";
            } else {
                alias = new StringBuilder(" ").append(alias).toString();
            }
            return new StringBuilder("\n")
                    .append(getDatabase(mx))
                    .append(table)
                    .append(alias)
                    .append(StringUtils.concatWsStart("\n", getIndex(mx))).toString();
        };
    }

    /**
     * An absent Database attribute adds nothing. Otherwise the unbracketed name ends with a
     * newline so the table appears on the next line.
     */
    private static String getDatabase(Node mx) {
        String db = mx.getAttributeValue("Database");
        return db == null ? "" : new StringBuilder(unescape(db)).append("\n").toString();
    }

    private static String getAlias(Node mx) {
        String alias = mx.getAttributeValue("Alias");
        return alias == null ? "" : new StringBuilder(" ").append(alias).toString();
    }

    /**
     * Gives the unbracketed index name in parentheses with a leading space, e.g. "[PK_Orders]"
     * becomes " (PK_Orders)", or an empty string when no Index attribute exists.
     */
    private static String getIndex(Node mx) {
        String index = mx.getAttributeValue("Index");
        return index == null ? "" : new StringBuilder(" (").append(unescape(index)).append(")").toString();
    }

    /**
     * Removes square-bracket quoting, e.g. "[dbo]" becomes "dbo".
     */
    public static String unescape(String identifier) {
        return unescape(identifier, "[", "]");
    }

    private static String unescape(String identifier, String start, String end) {
        // Null and one-character strings are returned unchanged.
        if (identifier == null || identifier.length() < 2) {
            return identifier;
        }
        String subString = identifier;
        // Strips matching outer delimiters repeatedly while both are present, so "[[x]]" becomes
        // "x" and "[]" becomes "". A string that has only one of the two delimiters is left as is.
        while (subString.length() >= 2 && subString.startsWith(start) && subString.endsWith(end)) {
            subString = subString.substring(1, subString.length() - 1);
        }
        return subString;
    }

    /**
     * Registers a label-shaped style whose 24x24 icon is loaded from the queryplan images path on
     * the classpath. It places the text below the icon and uses the same edge spacing as
     * DEFAULT_STYLE.
     */
    private static void createStyle(mxStylesheet stylesheet, String style, String image) {
        Hashtable<String, Object> styleX = new Hashtable<>();
        styleX.put(mxConstants.STYLE_SHAPE, "label");
        styleX.put(mxConstants.STYLE_IMAGE, new StringBuilder("/com/torvirix/filerunner/sql/sqlserver/queryplan/images/").append(image).toString());
        styleX.put(mxConstants.STYLE_VERTICAL_LABEL_POSITION, "bottom");
        styleX.put(mxConstants.STYLE_IMAGE_VERTICAL_ALIGN, "top");
        styleX.put(mxConstants.STYLE_IMAGE_WIDTH, 24);
        styleX.put(mxConstants.STYLE_IMAGE_HEIGHT, 24);
        styleX.put(mxConstants.STYLE_TARGET_PERIMETER_SPACING, 10);
        styleX.put(mxConstants.STYLE_SOURCE_PERIMETER_SPACING, 10);
        styleX.put(mxConstants.STYLE_PERIMETER_SPACING, 5);
        stylesheet.putCellStyle(style, styleX);
    }

    /**
     * Gives the edge label as a plain decimal without trailing zeros, e.g. EstimateRows "1.0E2"
     * shows as "100". When actual rows exist they replace the estimate; threads with 40 and 60
     * rows give "100".
     */
    public static String getEdgeInfoForRelOp(Node relOp) {
        Double dValue = Double.valueOf(relOp.getAttributeValue("EstimateRows"));
        String estimatedRows = BigDecimal.valueOf(dValue.doubleValue()).stripTrailingZeros().toPlainString();
        Double actualValue = getNumberOfRows(relOp);
        if (actualValue != null) {
            return BigDecimal.valueOf(actualValue.doubleValue()).stripTrailingZeros().toPlainString();
        }
        return estimatedRows;
    }

    /**
     * Edges without actual row data are drawn dashed, with width from the estimate. Edges with
     * actual rows are drawn solid, with width from the real count, so the two kinds can be told
     * apart.
     */
    public static String getStyleForEdge(Node relOperation) {
        Double rows = getNumberOfRows(relOperation);
        double estimated = Double.valueOf(relOperation.getAttributeValue("EstimateRows"));
        if (rows == null) {
            return new StringBuilder("dashed=true;fontStyle=1;fontSize=11;labelBackgroundColor=#eeeeee;fontColor=#000000;strokeColor=#123412;strokeWidth=")
                    .append(getWidthForNumber(estimated)).toString();
        }
        return new StringBuilder("fontStyle=1;fontSize=11;labelBackgroundColor=#eeeeee;fontColor=#000000;strokeColor=#123412;strokeWidth=")
                .append(getWidthForNumber(rows)).toString();
    }

    /**
     * Maps a row count to a stroke width through fixed, increasing thresholds; for example, 300
     * rows falls under 500 and gives 3. Counts of 10,000,000 and above give the maximum of 6.
     */
    private static double getWidthForNumber(Double estimated) {
        if (estimated < 5) return 1;
        if (estimated < 10) return 1.2;
        if (estimated < 20) return 1.4;
        if (estimated < 50) return 1.6;
        if (estimated < 100) return 1.7;
        if (estimated < 250) return 2.5;
        if (estimated < 500) return 3;
        if (estimated < 1000) return 3.3;
        if (estimated < 10000) return 3.5;
        if (estimated < 1000000) return 4.5;
        if (estimated < 10000000) return 5.5;
        return 6;
    }

    /**
     * Adds ActualRows over all RunTimeCountersPerThread children. It returns null when there is no
     * RunTimeInformation or no thread has a parseable count, so callers fall back to the estimate.
     */
    private static Double getNumberOfRows(Node op) {
        Optional<Node> rt = op.getTransientNode("RunTimeInformation");
        if (rt.isPresent()) {
            List<Node> nodes = rt.get().getNodes("RunTimeCountersPerThread");
            Double sum = new Double(0);
            boolean hadtext = false;
            for (Node n : nodes) {

                String countInText = n.getAttributeValue("ActualRows");
                if (countInText != null) {
                    try {
                        // A value that fails to parse is skipped without marking the sum as valid,
                        // so one bad thread entry does not hide the others.
                        double d = Double.parseDouble(countInText);
                        sum += d;
                        hadtext = true;
                    } catch (Exception ignored) {
                    }
                }
            }
            if (hadtext) {
                return sum;
            }
        }
        return null;
    }

}
