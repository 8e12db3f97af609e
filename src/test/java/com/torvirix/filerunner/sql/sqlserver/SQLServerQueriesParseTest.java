package com.torvirix.filerunner.sql.sqlserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.filerunner.view.activity.ActivityHandler;
import com.siggemannen.sql.antler.CaseChangingCharStreamUpper;
import com.siggemannen.sql.antler.ErrorBlockElementsUnfinishedStrategy;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Stream;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class SQLServerQueriesParseTest {

	/**
	 * The metadata queries SQLServerDatabaseContext runs and the activity monitor's query, as the
	 * server gets them: [PLACEHOLDER] becomes nothing on a full load, and the filter of an
	 * incremental load, quoted the way the context quotes it for that query.
	 */
	static Stream<Arguments> scripts() throws IOException {
		String incremental = "AND so.modify_date >= ''''2024-05-06T07:08:09.25''''";
		return Stream.of(
				Arguments.of("meta.query", read(SQLServerDatabaseContext.class, "meta.query")),
				Arguments.of("objects.query full", read(SQLServerDatabaseContext.class, "objects.query").replace("[PLACEHOLDER]", "")),
				Arguments.of("objects.query incremental", read(SQLServerDatabaseContext.class, "objects.query").replace("[PLACEHOLDER]", incremental)),
				Arguments.of("buildin.query", read(SQLServerDatabaseContext.class, "buildin.query")),
				Arguments.of("storage.query full", read(SQLServerDatabaseContext.class, "storage.query").replace("[PLACEHOLDER]", "")),
				Arguments.of("storage.query incremental", read(SQLServerDatabaseContext.class, "storage.query").replace("[PLACEHOLDER]", incremental)),
				Arguments.of("defaults.query full", read(SQLServerDatabaseContext.class, "defaults.query").replace("[PLACEHOLDER]", "")),
				Arguments.of("defaults.query incremental", read(SQLServerDatabaseContext.class, "defaults.query")
						.replace("[PLACEHOLDER]", "AND so.modify_date >= ''2024-05-06T07:08:09.25''")),
				Arguments.of("sqlserver.query", read(ActivityHandler.class, "sqlserver.query")));
	}

	private static String read(Class<?> owner, String name) throws IOException {
		try (InputStream in = owner.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Parsed as ParserEditor parses an editor's text: errors of the lexer and the parser, and those
	 * the listener finds walking the tree. The dynamic SQL in the script's string literals is
	 * parsed too, each level as the server unquotes it.
	 */
	@ParameterizedTest(name = "{0}")
	@MethodSource("scripts")
	void parsesWithoutErrors(String name, String script) {
		assertFalse(script.isBlank(), name);
		assertParses(name, script);
	}

	private static void assertParses(String name, String script) {
		SQLServerParserWalkerListener listener = new SQLServerParserWalkerListener();
		TSqlLexer lexer = new TSqlLexer(null);
		TSqlParser parser = new TSqlParser(null);
		lexer.removeErrorListeners();
		parser.removeErrorListeners();
		parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
		parser.setBuildParseTree(true);
		lexer.addErrorListener(listener);
		parser.addErrorListener(listener);
		parser.setErrorHandler(new ErrorBlockElementsUnfinishedStrategy());
		lexer.setInputStream(new CaseChangingCharStreamUpper(CharStreams.fromString(script)));
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		parser.setTokenStream(tokens);
		new ParseTreeWalker().walk(listener, parser.tsql_file());

		assertTrue(listener.getSqlErrors().isEmpty(), () -> name + ": " + listener.getSqlErrors() + "\n" + script);
		for (Token token : tokens.getTokens()) {
			String text = token.getText();
			if (text.matches("(?s)N?'.*'")) {
				String literal = text.substring(text.indexOf('\'') + 1, text.length() - 1).replace("''", "'");
				if (literal.matches("(?is)\\s*(SELECT|EXEC)\\b.*")) {
					assertParses(name + ", dynamic SQL", literal);
				}
			}
		}
	}

	/**
	 * A procedure's definition walked as the context walks it on a defaults load: the parameter
	 * defaults are read, and a temporary table that the body creates and fills by EXEC is marked.
	 */
	@Test
	void procedureWalkReadsTheDefaultsAndMarksCreatedTables() {
		String definition = "CREATE PROCEDURE dbo.p @n INT = 5 AS\nCREATE TABLE #t (a INT)\nINSERT #t EXEC dbo.q";
		Proc defaults = new Proc();
		ProcInformation info = new ProcInformation(defaults, definition, null);
		BasicSQLTokenizer.walk(definition, info);

		assertEquals(Map.of("@n", "5"), defaults.getVariableDefaults());
		assertTrue(info.isHasCreateTable());
	}
}
