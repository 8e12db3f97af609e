/*
 * Builds a T-SQL editor on a shared SQLManager and ParserEditor, waits until its DBCompletion
 * holds a parse tree, and gives the editor commands an IEditorManager proxy whose current tab is
 * that editor. Each test then runs one command, or the fold parser, and checks the text, caret or
 * fold offsets that come from that parse tree.
 */
package com.torvirix.filerunner.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirix.filerunner.completion.DBCompletion;
import com.torvirix.filerunner.sql.SQLManager;
import com.torvirix.filerunner.sql.edit.ParserEditor;
import com.torvirix.filerunner.sql.sqlserver.TSQLFoldParser;
import com.torvirix.filerunner.view.IEditorManager;
import com.siggemannen.core.Tuple;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.folding.Fold;
import org.junit.jupiter.api.Test;

/**
 * The SQL commands of the Edit menu on a T-SQL editor, working on the script's parse tree.
 */
class SQLCommandsTest {

	/**
	 * An SQLManager with an empty creator map, so no database context provider is registered.
	 */
	private final SQLManager sqlManager = new SQLManager(Map.of());
	private final ParserEditor parser = new ParserEditor(null, sqlManager);
	/**
	 * The commands receive this map; open puts each new editor's DBCompletion here under its text
	 * area.
	 */
	private final Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> completionMap = new HashMap<>();
	private RSyntaxTextArea area;

	/**
	 * An editor with the script, parsed, as the current tab of the editor manager returned.
	 */
	private IEditorManager open(String script) throws Exception {
		parser.setOnInit(false);
		area = new RSyntaxTextArea(script);
		DBCompletion completion = new DBCompletion(area, new DefaultCompletionProvider(), sqlManager, null, parser);
		completionMap.put(area, Tuple.of(List.of(), completion));
		// The parse tree arrives asynchronously, so this polls up to 100 times at 50 ms, about
		// five seconds; if it never comes the loop just ends and the assertions fail.
		for (int i = 0; i < 100 && completion.getParseTree() == null; i++) {
			Thread.sleep(50);
		}
		// The proxy answers getCurrentTab with the latest area and every other IEditorManager
		// method with null.
		return (IEditorManager) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IEditorManager.class },
				(proxy, method, args) -> method.getName().equals("getCurrentTab") ? area : null);
	}

	@Test
	void shiftRightSwapsASelectListElementWithTheNext() throws Exception {
		IEditorManager manager = open("SELECT a, b + 1, c FROM t");
		// Offset 7 puts the caret on the first select-list element a, so shifting right swaps it
		// with b + 1.
		area.setCaretPosition("SELECT ".length());
		new ShiftRightElementAction(manager, completionMap).actionPerformed(null);
		assertEquals("SELECT b + 1, a, c FROM t", area.getText());
	}

	@Test
	void gotoDeclarationMovesTheCaretToTheDeclare() throws Exception {
		String script = "DECLARE @a INT = 1, @b INT = 2\nSELECT @a + @b";
		IEditorManager manager = open(script);
		// The caret sits inside the second, used @b; the expected position is the first @b, the
		// one in the DECLARE.
		area.setCaretPosition(script.lastIndexOf("@b") + 1);
		new AdvanceEditorCommands.GotoDeclarationAction(manager, completionMap).actionPerformed(null);
		// the caret moves on the event thread
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(script.indexOf("@b"), area.getCaretPosition());
	}

	@Test
	void foldingGivesARegionForBeginEnd() throws Exception {
		String script = "SELECT 0\nBEGIN\n\tSELECT 1\n\tSELECT 2\nEND\nSELECT 3";
		open(script);
		TSQLFoldParser foldParser = new TSQLFoldParser();
		// The fold parser is given the same ParserEditor that parsed the editor's script.
		foldParser.setEditor(parser);
		List<Fold> folds = foldParser.getFolds(area);
		assertEquals(1, folds.size());
		// The single top-level fold holds the BEGIN...END block as its first child.
		Fold block = folds.get(0).getChild(0);
		assertEquals(script.indexOf("BEGIN"), block.getStartOffset());
		// BEGIN starts at 9 after "SELECT 0\n"; END starts at 35, so the block ends at 37, the D
		// of END.
		assertEquals(script.indexOf("END\n") + 2, block.getEndOffset());
	}
}
