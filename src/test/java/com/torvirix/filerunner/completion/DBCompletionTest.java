/*
 * Creates two tables in a local PostgreSQL database, points one shared SQLManager at it and waits
 * for its metadata to load, then drives DBCompletion and ThreadedValidator on RSyntaxTextArea
 * editors. The helpers make an editor, poll until the shared ParserEditor has parsed it, collect
 * completions or validation notices, and unregister the editor from the parser afterwards. The
 * tests cover table, column and procedure-parameter completion, finding the tokens around the
 * caret, and the offsets and lines of validation notices.
 */
package com.torvirix.filerunner.completion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.siggemannen.core.Tuple;
import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.completion.domain.TextToken;
import com.torvirix.filerunner.sql.CancellableCallback;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.IDatabaseContextOperator;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.ThreadedValidator;
import com.torvirix.filerunner.sql.edit.ParserEditor;
import com.torvirix.filerunner.sql.postgres.PostgresDatabaseCreator;
import com.torvirix.filerunner.view.database.RunnerServerConfig;
import com.torvirix.filerunner.view.rsyntaxtextarea.TSQLTokenMaker;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.ParameterizedCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Completion and validation in a T-SQL editor, with the metadata of the PostgreSQL test database
 * (DatabaseNeutralContext).
 */
class DBCompletionTest {

	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/filerunner_test";
	private static SQLManager manager;
	private static ParserEditor parser;

	@BeforeAll
	static void connect() throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "filerunner", "filerunner"); Statement s = c.createStatement()) {
			// IF NOT EXISTS lets setup run again on a database that still has the tables from an
			// earlier run; the cmpl_ prefix is what the completion tests type.
			s.execute("CREATE TABLE IF NOT EXISTS cmpl_orders (id int PRIMARY KEY, customer varchar(20), amount numeric(10, 2))");
			s.execute("CREATE TABLE IF NOT EXISTS cmpl_customers (id int PRIMARY KEY, name varchar(20))");
		}
		RunnerServerConfig config = new RunnerServerConfig();
		config.setDatabaseProvider("POSTGRES");
		config.setUrl(URL);
		config.setUser("filerunner");
		config.setPassword("filerunner");
		Map<String, IDatabaseContextOperator> creators = Map.of("POSTGRES", new PostgresDatabaseCreator());
		// DatabaseManager picks the creator by the provider name set on the config, here POSTGRES.
		Database db = new DatabaseManager(creators, null).generateServer(config);
		manager = new SQLManager(creators);
		manager.setCurrent(new ServerDatabase(db, "filerunner_test"));
		CountDownLatch loaded = new CountDownLatch(1);
		// When the metadata is not loaded yet, the callback counts the latch down once it is, and
		// setup waits at most 60 seconds for that.
		if (!manager.getCurrentContext().isLoaded(new CancellableCallback(loaded::countDown))) {
			assertTrue(loaded.await(60, TimeUnit.SECONDS));
		}
		// One ParserEditor serves every editor in the class, which is why each helper unregisters
		// its area when done.
		parser = new ParserEditor(null, manager);
		parser.setOnInit(false);
	}

	/**
	 * What completion offers with the caret at caret, once the script is parsed.
	 */
	private static List<Completion> complete(String script, int caret) throws Exception {
		RSyntaxTextArea area = new RSyntaxTextArea(script);
		DBCompletion completion = new DBCompletion(area, new DefaultCompletionProvider(), manager, null, parser);
		// Parsing is asynchronous: poll up to 100 times at 50 ms for the parse tree.
		for (int i = 0; i < 100 && completion.getParseTree() == null; i++) {
			Thread.sleep(50);
		}
		List<Completion> found = new ArrayList<>();
		// The caret is set and completions are read on the event thread; invokeAndWait blocks
		// until that is done, so found is filled before it is returned.
		SwingUtilities.invokeAndWait(() -> {
			area.setCaretPosition(caret);
			found.addAll(completion.getCompletions(area));
		});
		parser.unregister(area);
		return found;
	}

	private static List<String> names(String script, int caret) throws Exception {
		return complete(script, caret).stream().map(Completion::getReplacementText).collect(Collectors.toList());
	}

	@Test
	void tablesAfterFrom() throws Exception {
		// Offset 14 is the end of "SELECT * FROM ", right after the space.
		List<String> names = names("SELECT * FROM ", 14);
		assertTrue(names.containsAll(List.of("cmpl_orders", "cmpl_customers")), names::toString);
	}

	@Test
	void columnsAfterAlias() throws Exception {
		// Offset 9 is just after "t."; the alias t resolves to cmpl_orders, and the columns come
		// back in alphabetical order, not the table's id, customer, amount.
		assertEquals(List.of("amount", "customer", "id"), names("SELECT t. FROM cmpl_orders t", 9));
	}

	@Test
	void procedureParametersInExec() throws Exception {
		// The procedure is declared in the script itself, ahead of GO, so its two parameters must
		// come from the CREATE statement; the caret is at the end, after the partial name cmpl_.
		String script = "CREATE PROCEDURE cmpl_p @a INT, @b VARCHAR(10) = 'x' AS SELECT 1\nGO\nEXEC cmpl_";
		ParameterizedCompletion proc = (ParameterizedCompletion) complete(script, script.length()).stream()
				.filter(c -> c.getReplacementText().equals("cmpl_p")).findFirst().orElseThrow();
		assertEquals(2, proc.getParamCount());
		assertEquals("@a", proc.getParam(0).getName());
		assertEquals("@b", proc.getParam(1).getName());
	}

	@Test
	void tokensBeforeTheCaretOnALineThatContinuesAString() throws Exception {
		// The literal 'a\nb' spans two lines, so the last line begins inside a string.
		String script = "SELECT 'a\nb' AS c FROM cmpl_";
		RSyntaxDocument doc = new RSyntaxDocument(null, SyntaxConstants.SYNTAX_STYLE_NONE);
		// The document gets the T-SQL token maker, so the tokens looked at are real T-SQL tokens.
		doc.setSyntaxStyle(new TSQLTokenMaker());
		doc.insertString(0, script, null);
		RSyntaxTextArea area = new RSyntaxTextArea(doc);
		DBCompletion completion = new DBCompletion(area, new DefaultCompletionProvider(), manager, null, parser);
		area.setCaretPosition(script.length());
		Tuple<TextToken, TextToken> tokens = completion.getPreviousToken(area);
		parser.unregister(area);
		// First is the token before the one at the caret (FROM), second the partial name the caret
		// ends (cmpl_).
		assertEquals("FROM", tokens.first().getText());
		assertEquals("cmpl_", tokens.second().getText());
	}

	@Test
	void aLineAfterTheLastTokenHasNoTokens() throws Exception {
		RSyntaxTextArea area = new RSyntaxTextArea("SELECT 1\n");
		DBCompletion completion = new DBCompletion(area, new DefaultCompletionProvider(), manager, null, parser);
		// Line index 1 is the empty line after the trailing newline; it yields an empty list.
		assertEquals(List.of(), completion.getTokensOnLine(1));
		parser.unregister(area);
	}

	/**
	 * The notices live validation puts on the script.
	 */
	private static List<String> validate(String script) throws Exception {
		RSyntaxTextArea area = new RSyntaxTextArea(script);
		ThreadedValidator validator = new ThreadedValidator(area, parser);
		// Poll until the parser has a parse result for this area, up to about five seconds.
		for (int i = 0; i < 100 && !parser.parse(area).getParseResult(null).isPresent(); i++) {
			Thread.sleep(50);
		}
		List<String> notices = new ArrayList<>();
		// The validator is called directly on this thread, and each notice is reduced to "message
		// at offset".
		for (ParserNotice n : validator.parse((RSyntaxDocument) area.getDocument(), null).getNotices()) {
			notices.add(n.getMessage() + " at " + n.getOffset());
		}
		parser.unregister(area);
		return notices;
	}

	@Test
	void validationNoticeCarriesTheOneBasedLineTheErrorStripReads() throws Exception {
		RSyntaxTextArea area = new RSyntaxTextArea("DECLARE @a INT = 1\nSELECT @a + @b");
		ThreadedValidator validator = new ThreadedValidator(area, parser);
		for (int i = 0; i < 100 && !parser.parse(area).getParseResult(null).isPresent(); i++) {
			Thread.sleep(50);
		}
		List<ParserNotice> notices = validator.parse((RSyntaxDocument) area.getDocument(), null).getNotices();
		parser.unregister(area);
		// The undeclared @b is on the second line, and getLine reports 2: lines here are
		// one-based.
		assertEquals(2, notices.get(0).getLine());
	}

	@Test
	void validationMarksAnUndeclaredVariableAndATrailingComma() throws Exception {
		// Offset 31 is the @b: "DECLARE @a INT = 1\n" is 19 characters and "SELECT @a + " another
		// 12.
		assertEquals(List.of("Unresolved variable:@b at 31"), validate("DECLARE @a INT = 1\nSELECT @a + @b"));
		// Offset 16 is the comma after 2 in "EXEC cmpl_p 1, 2,"; contains is used so that any
		// other notice on this script does not matter.
		assertTrue(validate("EXEC cmpl_p 1, 2,").contains("Trailing comma at 16"));
		// Every name resolves here: @a is declared and o.id, o.customer and o.amount are columns
		// of cmpl_orders, so no notice is expected.
		assertEquals(List.of(), validate("DECLARE @a INT = 1\nSELECT o.id, o.customer FROM cmpl_orders o WHERE o.amount > @a"));
	}
}
