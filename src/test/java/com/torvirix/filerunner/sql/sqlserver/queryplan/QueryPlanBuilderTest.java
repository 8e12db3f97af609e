/*
 * Feeds a saved SQL Server XML plan of a two-table join into QueryPlanBuilder and checks the graph
 * it builds. The graph is one panel with a statement vertex and three operator vertices, joined by
 * edges labelled with row counts. Operator vertices are looked up by the id NodeId<n>, and the
 * edge leaving each operator by RelOp<n>. Further cases strip the run-time data to get an
 * estimated plan, check the column layout of join inputs and pass progress XML through the data
 * map.
 */
package com.torvirix.filerunner.sql.sqlserver.queryplan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mxgraph.model.mxGraphModel;
import com.torvirix.filerunner.view.results.QueryPlanPanel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class QueryPlanBuilderTest {

	/**
	 * An actual plan of SELECT … FROM Orders o JOIN Customers c: a nested loop over a clustered
	 * index scan of Orders (10 rows estimated, 12 read) and a seek into Customers (1 row estimated
	 * per execution, 12 in all).
	 */
	private static String plan() throws IOException {
		// Read from the test resources next to this class; a missing file gives a null stream and
		// fails the test.
		try (InputStream in = QueryPlanBuilderTest.class.getResourceAsStream("join.sqlplan")) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	void actualJoinPlanBecomesOperatorGraph() throws IOException {
		// No progress data is passed, so the labels come from the plan alone.
		List<QueryPlanPanel> panels = new QueryPlanBuilder().buildGraph(plan(), false, null);

		assertEquals(1, panels.size());
		QueryPlanGraph graph = panels.get(0).getGraph();
		mxGraphModel model = (mxGraphModel) graph.getModel();
		// Four vertices (the SELECT statement and three operators) and three edges, one from each
		// operator to its parent.
		assertEquals(4, graph.getChildVertices(graph.getDefaultParent()).length);
		assertEquals(3, graph.getChildEdges(graph.getDefaultParent()).length);

		// The root operator feeds the statement.
		Object statement = model.getTerminal(model.getCell("RelOp0"), false);
		assertEquals("SELECT", model.getValue(statement));
		assertLabel(graph, "NodeId0", "Nested Loops", "(Inner Join)");
		assertLabel(graph, "NodeId1", "Clustered Index Scan", "shop", "Orders [o]", "(PK_Orders)");
		assertLabel(graph, "NodeId2", "Clustered Index Seek", "Customers [c]", "(PK_Customers)");

		// Each operator feeds its parent, labelled with the rows that went through.
		assertEdge(graph, "RelOp0", "NodeId0", statement, "12");
		// Both join inputs carry 12 actual rows: 12 read from Orders and 12 seeks in all into
		// Customers.
		assertEdge(graph, "RelOp1", "NodeId1", model.getCell("NodeId0"), "12");
		assertEdge(graph, "RelOp2", "NodeId2", model.getCell("NodeId0"), "12");
	}

	@Test
	void estimatedPlanEdgesCarryTheEstimates() throws IOException {
		// Removing every RunTimeInformation element leaves only the estimates. (?s) lets the
		// pattern span lines, and the lazy .*? removes each element on its own instead of
		// everything between the first start tag and the last end tag.
		String estimated = plan().replaceAll("(?s)<RunTimeInformation>.*?</RunTimeInformation>", "");

		QueryPlanGraph graph = new QueryPlanBuilder().buildGraph(estimated, false, null).get(0).getGraph();
		mxGraphModel model = (mxGraphModel) graph.getModel();

		assertEdge(graph, "RelOp0", "NodeId0", model.getTerminal(model.getCell("RelOp0"), false), "12");
		// The scan shows its estimate of 10 rows and the seek its 1 row per execution, in place of
		// the 12 actual rows.
		assertEdge(graph, "RelOp1", "NodeId1", model.getCell("NodeId0"), "10");
		assertEdge(graph, "RelOp2", "NodeId2", model.getCell("NodeId0"), "1");
		// Without actual rows an edge is drawn dashed.
		assertTrue(model.getStyle(model.getCell("RelOp1")).startsWith("dashed=true"));
	}

	@Test
	void bothInputsOfAJoinSitInTheSameColumn() throws IOException {
		mxGraphModel model = (mxGraphModel) new QueryPlanBuilder().buildGraph(plan(), false, null).get(0).getGraph().getModel();

		double join = model.getGeometry(model.getCell("NodeId0")).getX();
		// Both join inputs share the same x, to the right of the join itself.
		assertEquals(model.getGeometry(model.getCell("NodeId1")).getX(), model.getGeometry(model.getCell("NodeId2")).getX());
		assertTrue(model.getGeometry(model.getCell("NodeId2")).getX() > join);
	}

	@Test
	void emptyProgressStillBuildsThePlan() throws IOException {
		Map<String, Object> data = new HashMap<>();
		// A progress document with no rows must not stop the plan from being built.
		data.put("PROGRESS_XML", "<progress/>");
		assertEquals(1, new QueryPlanBuilder().buildGraph(plan(), false, data).size());
	}

	@Test
	void progressEntryWithoutNodeIdDoesNotHideLaterEntries() throws IOException {
		Map<String, Object> data = new HashMap<>();
		// The first row has no node_id, and the row for node 1 after it must still reach the label
		// as "Rows: 7 of 10".
		data.put("PROGRESS_XML", "<progress><row><row_count>3</row_count></row>"
				+ "<row><node_id>1</node_id><row_count>7</row_count><estimate_row_count>10</estimate_row_count></row></progress>");
		QueryPlanGraph graph = new QueryPlanBuilder().buildGraph(plan(), false, data).get(0).getGraph();
		assertLabel(graph, "NodeId1", "Rows: 7 of 10");
	}

	/**
	 * Checks substrings of the label as the graph renders it, not its exact text.
	 */
	private static void assertLabel(QueryPlanGraph graph, String id, String... parts) {
		String label = graph.convertValueToString(((mxGraphModel) graph.getModel()).getCell(id));
		for (String part : parts) {
			assertTrue(label.contains(part), () -> id + " has no " + part + ": " + label);
		}
	}

	private static void assertEdge(QueryPlanGraph graph, String id, String from, Object to, String rows) {
		mxGraphModel model = (mxGraphModel) graph.getModel();
		Object edge = model.getCell(id);
		assertEquals(model.getCell(from), model.getTerminal(edge, true), id);
		assertEquals(to, model.getTerminal(edge, false), id);
		// The edge value's label and the rendered edge text must both equal the row count.
		assertEquals(rows, ((NodeEdge) model.getValue(edge)).getLabel(), id);
		assertEquals(rows, graph.convertValueToString(edge), id);
	}
}
