/*
 * Parses T-SQL scripts through one shared ParserEditor and checks the model built from them:
 * batches split at GO, procedures, functions, DDL and DML clauses, select sources and columns,
 * window frame bounds and set operators. It also checks the errors reported for half-typed or
 * broken text. Each test goes through parse, which waits for the result, wraps the tree and errors
 * in a Parsed record and unregisters the text area; holder and sources then turn a select clause
 * into its FROM sources.
 */
package com.torvirix.filerunner.sql.sqlserver.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.ddl.DDLClause;
import com.torvirix.filerunner.sql.ddl.DDLOperation;
import com.torvirix.filerunner.sql.edit.IParseResult;
import com.torvirix.filerunner.sql.edit.ParseError;
import com.torvirix.filerunner.sql.edit.ParserEditor;
import com.torvirix.filerunner.sql.sqlserver.SQLServerSQLService;
import com.torvirix.filerunner.sql.sqlserver.SelectColumnsHolder;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DDLCreateTable;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DDLDrop;
import com.torvirix.filerunner.sql.sqlserver.parser.ddl.DDLObjectType;
import com.torvirix.filerunner.sql.transform.Batch;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.sql.transform.declare.Declare;
import com.torvirix.filerunner.sql.transform.dml.DeleteQuery;
import com.torvirix.filerunner.sql.transform.dml.SelectColumn;
import com.torvirix.filerunner.sql.transform.dml.SelectQuery;
import com.torvirix.filerunner.sql.transform.dml.UpdateQuery;
import com.torvirix.filerunner.sql.transform.expression.ColumnNameExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.expression.FullExpression;
import com.torvirix.filerunner.sql.transform.expression.scalars.aggregate.AggregateFunction;
import com.torvirix.filerunner.sql.transform.expression.windows.WindowFrameFollowingExpression;
import com.torvirix.filerunner.sql.transform.expression.windows.WindowFramePrecedingExpression;
import com.siggemannen.sql.antler.TSqlLexer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.Token;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Scripts parsed the way an editor parses them (ParserEditor: SLL, the unclosed-block strategy,
 * SQLRuleVisitor and the walker listener), and the model the program builds from them.
 */
class ScriptParseTest {

	/**
	 * Created once for the class and shared by every test, so each parse unregisters its text area
	 * again after reading the result.
	 */
	private static ParserEditor parser;

	@BeforeAll
	static void create() {
		parser = new ParserEditor(null, new SQLManager(Map.of()));
		parser.setOnInit(false);
	}

	/**
	 * Pairs the parsed file with the errors reported for the same text.
	 */
	private record Parsed(SQLFile file, List<ParseError> errors) {

		/** Clause i of batch b. */
		Clause clause(int b, int i) {
			// The file's top-level clauses are batches, and the cast fails the test if one is not.
			return ((Batch) file.getClauses().get(b)).getClauses().get(i);
		}

		List<String> messages() {
			return errors.stream().map(ParseError::getMessage).collect(Collectors.toList());
		}

		boolean syntaxError() {
			// Syntax and unclosed-block errors come as HTML messages while notes such as
			// "Unfinished alias" do not, so this separates a real syntax error from other
			// messages.
			return errors.stream().anyMatch(e -> e.getMessage().startsWith("<html>"));
		}
	}

	private static Parsed parse(String script) throws Exception {
		RSyntaxTextArea area = new RSyntaxTextArea(script);
		IParseResult result = parser.parse(area);
		// The result may arrive later, so this polls up to 100 times with 50 ms pauses, about 5
		// seconds. If it is still empty, orElseThrow below fails the test.
		for (int i = 0; i < 100 && !result.getParseResult(null).isPresent(); i++) {
			Thread.sleep(50);
		}
		Parsed parsed = new Parsed((SQLFile) result.getParseTree(null).orElseThrow(), result.getParseResult(null).orElseThrow());
		parser.unregister(area);
		return parsed;
	}

	private static SelectColumnsHolder holder(Clause select) {
		// createHolder returns an Optional, and an empty one fails the test here.
		return new SQLServerSQLService().createHolder((SelectQuery) select).orElseThrow();
	}

	private static List<String> sources(SelectColumnsHolder holder) {
		// Each source prints as "fullName alias", so a table without an alias gives "t null".
		return holder.getFroms().stream().map(f -> f.getFullName() + " " + f.getAlias()).collect(Collectors.toList());
	}

	@Test
	void batchesWithProcedureFunctionAndDml() throws Exception {
		// Three GO separators give four batches, and the last one holds DECLARE, UPDATE, DELETE
		// and SELECT as clauses 0 to 3.
		Parsed p = parse("CREATE TABLE dbo.orders (id INT PRIMARY KEY, customer VARCHAR(20), amount DECIMAL(10, 2))\nGO\n"
				+ "CREATE PROCEDURE dbo.add_order @id INT, @amount DECIMAL(10, 2) AS\nBEGIN\n  SET NOCOUNT ON;\n"
				+ "  IF @amount > 0\n    INSERT INTO dbo.orders (id, amount) VALUES (@id, @amount)\n  ELSE\n    PRINT 'no amount'\nEND\nGO\n"
				+ "CREATE FUNCTION dbo.total(@customer VARCHAR(20)) RETURNS DECIMAL(10, 2) AS\nBEGIN\n"
				+ "  RETURN (SELECT SUM(amount) FROM dbo.orders WHERE customer = @customer)\nEND\nGO\n"
				+ "DECLARE @n INT = 1\nUPDATE o SET amount = amount + @n FROM dbo.orders o WHERE o.id = @n\n"
				+ "DELETE FROM dbo.orders WHERE amount IS NULL\nSELECT o.id FROM dbo.orders o WHERE o.amount > @n\n");
		assertEquals(List.of(), p.messages());
		assertEquals(4, p.file().getClauses().size());
		assertInstanceOf(DDLCreateTable.class, p.clause(0, 0));
		// The GO itself stays in the batch it ends, as the clause after the CREATE TABLE.
		assertInstanceOf(GO.class, p.clause(0, 1));
		assertInstanceOf(Procedure.class, p.clause(1, 0));
		// The procedure's body starts with its BEGIN … END block.
		assertInstanceOf(Block.class, ((Procedure) p.clause(1, 0)).getClauses().get(0));
		assertInstanceOf(Function.class, p.clause(2, 0));
		assertInstanceOf(Declare.class, p.clause(3, 0));
		assertInstanceOf(UpdateQuery.class, p.clause(3, 1));
		assertInstanceOf(DeleteQuery.class, p.clause(3, 2));
		// The aliased orders table is the only source of the final SELECT.
		assertEquals(List.of("dbo.orders o"), sources(holder(p.clause(3, 3))));
	}

	@Test
	void halfTypedSqlStillParses() throws Exception {
		// A table prefix with no column after it still yields a column whose table part is "a",
		// and the unaliased t shows as "t null".
		Parsed p = parse("SELECT a. FROM t");
		assertTrue(!p.syntaxError(), p.messages()::toString);
		SelectQuery q = (SelectQuery) p.clause(0, 0);
		assertEquals("a", q.getColumns().get(0).getTableNameOrAlias().toString());
		assertEquals(List.of("t null"), sources(holder(q)));

		// A dot with nothing after it in a condition: WHERE, ON, after AND, in an UPDATE.
		assertEquals(List.of("t a"), sources(holder(parse("SELECT * FROM t a WHERE a.").clause(0, 0))));
		assertEquals(List.of("t a", "u b"), sources(holder(parse("SELECT * FROM t a JOIN u b ON b.").clause(0, 0))));
		// After AND in a WHERE, and in an UPDATE's WHERE, the trailing dot must be reported as
		// "Unfinished alias" and not as a syntax error.
		for (String script : List.of("SELECT * FROM t a WHERE a.x = 1 AND a.", "UPDATE a SET x = 1 FROM t a WHERE a.")) {
			p = parse(script);
			assertTrue(!p.syntaxError() && p.messages().contains("Unfinished alias"), p.messages()::toString);
		}

		// A lone @ is a variable being typed; @@ names and variables stay one token each.
		p = parse("SELECT @, @@ROWCOUNT, @x");
		assertTrue(!p.syntaxError(), p.messages()::toString);
		// getStartToken is optional, and get fails the test for a column without one.
		List<Token> starts = ((SelectQuery) p.clause(0, 0)).getColumns().stream().map(c -> c.getStartToken().get()).collect(Collectors.toList());
		assertEquals(List.of("@", "@@ROWCOUNT", "@x"), starts.stream().map(Token::getText).collect(Collectors.toList()));
		// The lone @ is lexed as LOCAL_ID, just like the @@ name and the variable.
		assertTrue(starts.stream().allMatch(t -> t.getType() == TSqlLexer.LOCAL_ID));
	}

	@Test
	void windowFrameBoundsKeepTheirDirection() throws Exception {
		List<Class<?>> bounds = new ArrayList<>();
		for (String frame : List.of("ROWS BETWEEN UNBOUNDED PRECEDING AND 1 PRECEDING", "ROWS BETWEEN 1 FOLLOWING AND UNBOUNDED FOLLOWING")) {
			// The first frame must give two preceding bounds and the second two following ones, in
			// that order.
			SelectQuery q = (SelectQuery) parse("SELECT SUM(a) OVER (ORDER BY a " + frame + ") FROM t").clause(0, 0);
			// Breadth-first walk over the expression tree, starting at the select column.
			List<Expression> open = new ArrayList<>(List.of(q.getColumns().get(0).getColumn()));
			while (!open.isEmpty()) {
				Expression e = open.remove(0);
				if (e instanceof WindowFramePrecedingExpression || e instanceof WindowFrameFollowingExpression)
					bounds.add(e.getClass());
				if (e instanceof AggregateFunction)
					open.add(((AggregateFunction) e).getOverClause());
				open.addAll(e.getExpressions());
			}
		}
		assertEquals(List.of(WindowFramePrecedingExpression.class, WindowFramePrecedingExpression.class,
				WindowFrameFollowingExpression.class, WindowFrameFollowingExpression.class), bounds);
	}

	@Test
	void setOperatorsAfterAParenthesizedQueryAreKeptOnce() throws Exception {
		SelectQuery q = (SelectQuery) parse("(SELECT 1 UNION SELECT 2) EXCEPT SELECT 3").clause(0, 0);
		// getText joins token texts without whitespace, hence "UNIONSELECT2". The inner UNION and
		// the outer EXCEPT must each appear once.
		assertEquals(List.of("UNIONSELECT2", "EXCEPTSELECT3"),
				q.getUnionExpressions().stream().map(u -> u.getTree().getText()).collect(Collectors.toList()));
	}

	@Test
	void unclosedBeginIsReportedAsUnclosedBlock() throws Exception {
		Parsed p = parse("BEGIN\n  SELECT 1");
		// Only one error is expected for the missing END.
		assertEquals(1, p.errors().size(), p.messages()::toString);
		// The listener drops the rule name only for RecognitionUnclosedException.
		assertTrue(p.errors().get(0).getMessage().startsWith("<html>unclosed block: 'BEGIN' on line 1"), p.messages()::toString);
		// The error starts at offset 0, where BEGIN stands.
		assertEquals(0, p.errors().get(0).getStart());
	}

	@Test
	void syntaxErrorShowsTheLineWithMarkupCharactersEscaped() throws Exception {
		Parsed p = parse("SELECT a FROM t WHERE a < > 1");
		assertTrue(p.syntaxError(), p.messages()::toString);
		// The offending line is shown inside pre with < and > written as entities, so the HTML
		// message renders the SQL as typed.
		assertTrue(p.errors().get(0).getMessage().contains("<pre>SELECT a FROM t WHERE a &lt; &gt; 1"), p.messages()::toString);
	}

	@Test
	void ddlIsTaggedCreateAlterDrop() throws Exception {
		// GO splits this into three batches, and both DROP statements land in the third as clauses
		// 0 and 1.
		Parsed p = parse("CREATE SCHEMA sales\nGO\nALTER SCHEMA sales TRANSFER dbo.orders\nGO\nDROP VIEW dbo.v\nDROP PROCEDURE IF EXISTS dbo.p");
		assertEquals(List.of(), p.messages());
		assertEquals(DDLOperation.CREATE, ((DDLClause) p.clause(0, 0)).getDdlOperation());
		assertEquals(DDLOperation.ALTER, ((DDLClause) p.clause(1, 0)).getDdlOperation());
		DDLDrop view = (DDLDrop) p.clause(2, 0);
		DDLDrop procedure = (DDLDrop) p.clause(2, 1);
		assertEquals(DDLOperation.DROP, view.getDdlOperation());
		assertEquals(DDLObjectType.VIEW, view.getDdlObject().getObjectType());
		assertEquals(DDLObjectType.PROCEDURE, procedure.getDdlObject().getObjectType());
		// IF EXISTS is recorded on the procedure drop only.
		assertTrue(procedure.isIfExists() && !view.isIfExists());
	}

	@Test
	void selectModelHasTablesAliasesAndColumns() throws Exception {
		Parsed p = parse("SELECT o.id, c.name AS customer_name, amount FROM dbo.orders o JOIN dbo.customers c ON c.id = o.customer_id");
		assertEquals(List.of(), p.messages());
		SelectColumnsHolder h = holder(p.clause(0, 0));
		// Sources keep their FROM order, with the joined table after the first one.
		assertEquals(List.of("dbo.orders o", "dbo.customers c"), sources(h));
		// getName drops the schema, giving "orders" for dbo.orders.
		assertEquals(List.of("orders", "customers"), h.getFroms().stream().map(SelectColumnsHolder::getName).collect(Collectors.toList()));
		List<SelectColumn> cols = h.getCols();
		List<ColumnNameExpression> names = cols.stream().map(c -> (ColumnNameExpression) ((FullExpression) c.getColumn()).getFullExpression()).collect(Collectors.toList());
		assertEquals(List.of("id", "name", "amount"), names.stream().map(n -> n.getColumnName().toString()).collect(Collectors.toList()));
		assertEquals("o", names.get(0).getTableName().toString());
		// The unqualified amount has no table part, and only the column written with AS gets an
		// alias.
		assertNull(names.get(2).getTableName());
		assertNull(cols.get(0).getAlias());
		assertEquals("customer_name", cols.get(1).getAlias());
	}
}
