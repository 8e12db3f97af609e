/*
 * Turns SQL Server showplan XML into Swing panels, one per StmtSimple element, each holding the
 * statement text and a graph of its RelOp operators. For each statement, process gives every RelOp
 * a column (its nesting depth) and a row, and compress packs those rows upward. buildRelOpNode
 * reduces the XML to a tree of RelOp copies, which the private graph-building buildGraph walks to
 * place vertices at the grid positions and link each operator to its parent. Optional progress XML
 * in the data map supplies per-node statistics through QueryPlanStatHandler. A right-click menu
 * offers export, clipboard copy and a properties viewer.
 */
package com.torvirix.filerunner.sql.sqlserver.queryplan;

import com.mxgraph.layout.mxGraphLayout;
import com.mxgraph.layout.orthogonal.mxOrthogonalLayout;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;
import com.torvirix.filerunner.action.ActionUtils;
import com.torvirix.filerunner.core.ButtonUtils;
import com.torvirix.filerunner.core.ClipboardUtils;
import com.torvirix.filerunner.export.raw.RawExportAction;
import com.torvirix.filerunner.export.raw.RawSetting;
import com.torvirix.filerunner.view.results.IResultSetTable;
import com.torvirix.filerunner.view.results.QueryPlanPanel;
import com.torvirix.filerunner.view.results.ResultTableHandler;
import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.siggemannen.core.Tuple;

import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.jdesktop.swingx.VerticalLayout;

public class QueryPlanBuilder {

  /**
   * Left margin in pixels for graph vertices, also used as the starting width and height of every
   * inserted vertex before updateCellSize resizes it.
   */
  private static final int LEFT_EDGE_X = 30;

  /**
   * Export-capable entry point: repo, id and counter enable the save and copy menu entries, no
   * progress statistics are passed, and statement text is shown.
   */
  public List<QueryPlanPanel> buildGraph(String xml, Map<String, IResultSetTable> repo,
      String id, long counter) {
    return buildGraph(xml, true, repo, id, counter, null);
  }

  /**
   * Shows statement text, with no export menu entries and no progress statistics.
   */
  public List<QueryPlanPanel> buildGraph(String xml) {
    return buildGraph(xml, true, null);
  }

  /**
   * data may carry a progress XML string under PROGRESS_XML; null is treated as an empty map.
   */
  public List<QueryPlanPanel> buildGraph(String xml, boolean addStatementText,
      Map<String, Object> data) {
    return buildGraph(xml, addStatementText, null, null, null, data);
  }

  private List<QueryPlanPanel> buildGraph(String xml, boolean addStatementText,
      Map<String, IResultSetTable> repo, String id, Long counter, Map<String, Object> data) {
    List<QueryPlanPanel> panels = new ArrayList<>();
    // Input that starts with a LOCK_TIMEOUT element yields no panels and is never parsed.
    if (xml.startsWith("<LOCK_TIMEOUT")) {
      return panels;
    }
    XmlParser parser = new XmlParser();
    Node n = parser.parse(xml, "ShowPlanXML");
    String sql = "";

    // When parse returns null, no panels are built.
    if (n == null) {
      return panels;
    }

    if (data == null) {
      data = new HashMap<>();
    }

    // Each child of the progress root becomes one QueryPlanStats, and the handler then maps a
    // NodeId to the statistics text kept in NodeItem.extra.
    String xmlStats = (String) data.get("PROGRESS_XML");
    List<QueryPlanStats> qpstats = new ArrayList<>();
    if (xmlStats != null) {
      Node parse = new XmlParser().parse(xmlStats, "progress");
      for (Node statsNode : parse.getNodes()) {
        qpstats.add(new QueryPlanStats(statsNode));
      }
    }
    QueryPlanStatHandler qp = new QueryPlanStatHandler(qpstats);

    // Matches are collected in pre-order across the whole document, so each StmtSimple, nested
    // ones included, gets its own panel in document order.
    List<Node> statements = findNodes(n, "StmtSimple");
    for (Node statement : statements) {
      QueryPlanPanel qpl = new QueryPlanPanel();
      qpl.setLayout(new BoxLayout(qpl, BoxLayout.PAGE_AXIS));

      QueryPlanGraph mx = QueryPlanUtils.createQPGraph(qpl);
      qpl.setGraph(mx);
      mx.setBorder(0);

      mxGraphModel mxm = new mxGraphModel();
      // The update opened here stays open until after the component is built, so all vertex and
      // edge inserts below form one model change.
      mxm.beginUpdate();
      mx.setModel(mxm);

      Node stmt = statement;
      sql = stmt.getAttributeValue("StatementText");
      String attributeValue = stmt.getAttributeValue("StatementType");
      // Root vertex for the statement, labelled with its StatementType at x = LEFT_EDGE_X, y = 0;
      // every top-level RelOp edge points at it.
      Object x = mx.insertVertex(mx.getDefaultParent(), stmt.getAttributeValue("StatementId"),
          attributeValue, LEFT_EDGE_X, 0, LEFT_EDGE_X, LEFT_EDGE_X,
          QueryPlanUtils.getStyleForNode(stmt));
      mx.updateCellSize(x);

      Node relOps = new Node("QP");
      // relOps becomes a tree of RelOp copies only, which the graph builder walks, while grid
      // positions come from items.
      buildRelOpNode(stmt, relOps);

      List<NodeItem> items = new ArrayList<>();
      // Starting at column 0, row 0 puts the first top-level RelOp at column 1, row 0, beside the
      // statement vertex.
      process(new NodeItem(statement, 0, 0, qp), items, 0, qp);
      compress(items);

      buildGraph(mx, relOps, x, items);

      mx.setAutoSizeCells(true);

      // The control records each tooltip mouse event on the graph before the default tooltip
      // lookup runs.
      mxGraphComponent comp = new mxGraphComponent(mx) {
        protected mxGraphComponent.mxGraphControl createGraphControl() {
          return new mxGraphControl() {
            @Override
            public String getToolTipText(MouseEvent event) {
              mx.setEvent(event);
              return super.getToolTipText(event);
            }
          };
        }
      };
      
      mxGraphComponent.mxGraphControl graphControl = comp.getGraphControl();
      JScrollPane graphContainer = graphControl.getGraphContainer();

      graphContainer.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);

      comp.getGraphControl().addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          // Any click dismisses an open focusable tip, and only a right click goes on to build a
          // menu.
          mx.removeFocusableTip();
          if (!ButtonUtils.isRightClick(e)) {
            return;
          }
          Object cell = comp.getCellAt(e.getX(), e.getY());
          // Depending on the cell, the value is the statement type string, a Tuple of RelOp node
          // and NodeItem, a bare RelOp node or a NodeEdge.
          Object node = cell != null ? mx.getModel().getValue(cell) : null;

          JPopupMenu jp = new JPopupMenu();
          // Save and copy entries appear only when a repo was given and holds a table under id.
          if (repo != null) {
            IResultSetTable rs = repo.get(id);
            if (rs != null) {
              jp.add(new JMenuItem(ActionUtils.createAction("Save query plan as file", () -> {
                ResultTableHandler.exportData(Arrays.asList(rs), false,
                    new RawExportAction("Export", null) {
                      public RawSetting getPreferences(List<IResultSetTable> model,
                          boolean selectionOnly) {
                        // The raw plan XML is written, with counter appended to the default name
                        // when present, e.g. counter 3 gives queryplan3.sqlplan, otherwise
                        // queryplan.sqlplan.
                        return new RawSetting(xml, "queryplan" + (counter != null ? counter : "")
                            + ".sqlplan", new FileNameExtensionFilter("SQL plans (*.sqlplan)", "sqlplan"),
                            new FileNameExtensionFilter("XML (*.xml)", "xml"));
                      }
                    });
              })));
              
              jp.add(new JMenuItem(ActionUtils.createAction("Copy to clipboard", () -> {
                ClipboardUtils.setStringDataToClipboard(xml);
              })));
            }
          }

          if (node != null) {
            jp.add(new JMenuItem(ActionUtils.createAction("Properties...", () -> {
              new NodeViewer().display(node);
            })));
          }

          // A right click on empty space with no repo entries produces no menu at all.
          if (jp.getComponentCount() > 0) {
            jp.show(comp.getGraphControl(), e.getX(), e.getY());
          }
        }
      });
      comp.setBorder(BorderFactory.createEmptyBorder());
      comp.setToolTips(true);

      // Closes the insert batch, then runs the orthogonal layout in its own update; the finally
      // block keeps the model's update level balanced if the layout throws.
      mxm.endUpdate();
      mx.getModel().beginUpdate();
      mxGraphLayout layout = new mxOrthogonalLayout(mx);
      try {
        layout.execute(mx.getDefaultParent());
      } finally {
        mx.getModel().endUpdate();
      }

      JPanel jp = new JPanel();
      jp.setLayout(new VerticalLayout(10));

      if (addStatementText) {
        RSyntaxTextArea rx = new RSQLSyntaxTextArea(sql, "text/tsql");
        RTextScrollPane rtxp = new RTextScrollPane(rx);
        rtxp.setViewportView(rx);

        // Rows is the number of lines in the statement text. Up to nine lines get a fitted height,
        // e.g. 3 lines at line height 15 give 15*3+30 = 75 pixels, while longer text is fixed at
        // 200 and scrolls.
        int rows = rx.getDocument().getDefaultRootElement().getElementCount();
        int height = 200;

        if (rows < 10) {
          height = rx.getLineHeight() * rows + 30;
        }
        rtxp.setPreferredSize(new Dimension(200, height));

        TextPaneUtil.configureSyntaxTextArea(rx);

        rtxp.setLineNumbersEnabled(false);
        rtxp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        rx.setEditable(false);

        jp.add(rtxp);
      }

      jp.add(comp);
      jp.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

      qpl.add(jp);
      panels.add(qpl);
    }

    return panels;
  }

  /**
   * Grid position and statistics for one plan node. x is the column (nesting depth) and y the row,
   * which compress may lower after creation.
   */
  public static class NodeItem implements Serializable {
    private final int x;
    private int y;
    private final Node node;
    private int nodeid;
    private String extra;

    /**
     * Only nodes with a NodeId get a numeric id and a statistics lookup; others keep nodeid -1 and
     * a null extra.
     */
    NodeItem(Node n, int x, int y, QueryPlanStatHandler qp) {
      this.node = n;
      this.x = x;
      this.y = y;
      String nodeId = n.getAttributeValue("NodeId");
      if (nodeId != null) {
        this.nodeid = Integer.valueOf(nodeId);
        this.extra = qp.getStatsFromId(this.nodeid);
      } else {
        this.nodeid = -1;
      }
    }

    public String toString() {
      return String.format("%d %d %s %s", x, y, QueryPlanUtils.getInfoForRelOp(node), extra);
    }

    public String getExtra() {
      return extra;
    }

    public void setExtra(String extra) {
      this.extra = extra;
    }

    /**
     * Hash is derived from nodeid alone, so every node without a NodeId hashes alike.
     */
    public int hashCode() {
      return Integer.hashCode(nodeid);
    }
  }

  /**
   * Lays out the RelOp tree depth-first. Within one call, the first RelOp child sits one column
   * right of its parent on the current row, and each later sibling opens a new row in that same
   * column. Non-RelOp nodes are not added to items and pass their parent's position through.
   * Returns the highest row used.
   */
  private int process(NodeItem n, List<NodeItem> items, int maxHeight, QueryPlanStatHandler qp) {
    boolean first = true;
    for (Node nd : n.node.getNodes()) {
      if (nd.getName().equals("RelOp")) {
        // RelOp children after the first take a new row below maxHeight, which already holds the
        // lowest row used by the earlier sibling's subtree.
        maxHeight += (first ? 0 : 1);
        NodeItem item = new NodeItem(nd, n.x + 1, maxHeight, qp);
        first = false;
        items.add(item);
        // E.g. RelOp A with children B and C gives A(1,0), B(2,0), C(2,1); if B also had two
        // children, at (3,0) and (3,1), C would move to row 2.
        maxHeight = process(item, items, maxHeight, qp);
      } else {
        // Non-RelOp wrappers keep the parent's column and row, so their RelOp descendants are
        // placed as if directly under the parent.
        maxHeight = process(new NodeItem(nd, n.x, n.y, qp), items, maxHeight, qp);
      }
    }
    return maxHeight;
  }

  // Moves items up into free rows and then removes empty levels
  private void compress(List<NodeItem> items) {
    // Index of column to row to item, where computeIfAbsent keeps the first item if two share a
    // cell; maxLevel records the highest row before any moves.
    Map<Integer, Map<Integer, NodeItem>> list = new HashMap<>();
    int maxLevel = 0;

    for (NodeItem item : items) {
      list.computeIfAbsent(item.x, (key) -> new HashMap<>()).computeIfAbsent(item.y, (key) -> item);
      if (maxLevel < item.y) {
        maxLevel = item.y;
      }
    }

    // Columns are packed right to left and rows bottom to top. An item climbs one row at a time
    // while it is above row 0, the cell above it in its column is free, and neither adjacent
    // column holds an item in the row it is leaving.
    for (Integer k : list.keySet().stream().sorted(Comparator.reverseOrder())
        .collect(Collectors.toList())) {
      Map<Integer, NodeItem> v = list.get(k);
      for (Integer z : v.keySet().stream().sorted(Comparator.reverseOrder())
          .collect(Collectors.toList())) {
        // Removing the item first stops it from blocking itself, and it is put back under its
        // final row; the same objects sit in items, so the new y is seen below.
        NodeItem x = v.remove(z);
        while (x.y > 0 && (list.get(x.x + 1) == null || list.get(x.x + 1).get(x.y) == null)
            && v.get(x.y - 1) == null
            && (list.get(x.x - 1) == null || list.get(x.x - 1).get(x.y) == null)) {
          x.y = x.y - 1;
        }
        v.put(x.y, x);
      }
    }

    // Rows are regrouped after the moves, then each empty row from maxLevel down to 1 is closed by
    // shifting every higher row down one, e.g. rows 0 and 3 with 1 and 2 empty become rows 0 and
    // 1. Row 0 is never removed.
    Map<Integer, List<NodeItem>> levelItems = new HashMap<>();
    for (NodeItem item : items) {
      levelItems.computeIfAbsent(item.y, (key) -> new ArrayList<>()).add(item);
    }

    for (int level = maxLevel; level > 0; level--) {
      if (levelItems.get(level) == null) {
        int tmpLevel = level;
        while (++tmpLevel <= maxLevel) {
          List<NodeItem> ix = levelItems.remove(tmpLevel);
          if (ix != null) {
            levelItems.put(tmpLevel - 1, ix);
            ix.forEach((i) -> i.y = i.y - 1);
          }
        }
      }
    }
  }

  /**
   * Copies each RelOp with its attributes under the copy of its nearest RelOp ancestor, or under
   * treeNode at the top, skipping all other elements. The caller ignores the return value and uses
   * treeNode directly.
   */
  private Node buildRelOpNode(Node parent, Node treeNode) {
    for (Node x : parent.getNodes()) {
      if (x.getName().equals("RelOp")) {
        Node copyWithAttributes = x.copyWithAttributes();
        treeNode.addNode(copyWithAttributes);
        buildRelOpNode(x, copyWithAttributes);
      } else {
        buildRelOpNode(x, treeNode);
      }
    }
    return treeNode;
  }

  /**
   * Adds one vertex per operator in the RelOp-only tree, plus an edge to graphObject, which is the
   * parent's vertex or the statement vertex at the top. Each NodeItem is found by a linear scan on
   * NodeId, so cost grows with the square of the operator count.
   */
  private void buildGraph(mxGraph mx, Node parent, Object graphObject, List<NodeItem> items) {
    Node next = parent;
    for (Node nx : next.getNodes()) {
      Node relOperation = nx;
      String attributeValue = relOperation.getAttributeValue("NodeId");
      Optional<NodeItem> z =
          items.stream().filter((i) -> Objects.equals(i.nodeid, Integer.valueOf(attributeValue)))
              .findFirst();
      if (z.isPresent()) {
        NodeItem nd = z.get();
        // Grid position becomes pixels as column*150+LEFT_EDGE_X and row*150, e.g. column 2, row 1
        // gives (180, 150). The Tuple carries both the node and its NodeItem as the cell value.
        Object x = mx.insertVertex(mx.getDefaultParent(), "NodeId" + attributeValue,
            Tuple.of(relOperation, nd), LEFT_EDGE_X + nd.x * 150, nd.y * 150, LEFT_EDGE_X,
            LEFT_EDGE_X, QueryPlanUtils.getStyleForNode(relOperation));
        mx.updateCellSize(x);

        // The edge runs from the child operator to its parent and is labelled by a NodeEdge built
        // from the operator.
        mx.insertEdge(mx.getDefaultParent(), "RelOp" + attributeValue,
            new NodeEdge(QueryPlanUtils.getEdgeInfoForRelOp(relOperation), relOperation), x,
            graphObject, QueryPlanUtils.getStyleForEdge(relOperation));
        buildGraph(mx, relOperation, x, items);
      } else {
        // Without a matching NodeItem, the vertex is placed at the origin and holds the bare node
        // as its value.
        Object x = mx.insertVertex(mx.getDefaultParent(), "NodeId" + attributeValue, relOperation,
            0, 0, LEFT_EDGE_X, LEFT_EDGE_X, QueryPlanUtils.getStyleForNode(relOperation));
        mx.updateCellSize(x);

        mx.insertEdge(mx.getDefaultParent(), "RelOp" + attributeValue,
            new NodeEdge(QueryPlanUtils.getEdgeInfoForRelOp(relOperation), relOperation), x,
            graphObject, QueryPlanUtils.getStyleForEdge(relOperation));
        buildGraph(mx, relOperation, x, items);
      }
    }
  }

  /**
   * Case-insensitive pre-order search that checks the root first and returns the first match, or
   * empty when nothing matches.
   */
  public static Optional<Node> findNode(Node n, String name) {
    if (n.getName().equalsIgnoreCase(name)) {
      return Optional.of(n);
    } else {
      for (Node nx : n.getNodes()) {
        Optional<Node> nd = findNode(nx, name);
        if (nd.isPresent()) {
          return nd;
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Collects every case-insensitive match in pre-order and also descends into matched nodes, so
   * nested matches are included.
   */
  private List<Node> findNodes(Node n, String name) {
    List<Node> nodes = new ArrayList<>();
    if (n.getName().equalsIgnoreCase(name)) {
      nodes.add(n);
    }
    for (Node node : n.getNodes()) {
      nodes.addAll(findNodes(node, name));
    }
    return nodes;
  }
}
