/*
 * Editor commands for the SQL editor, each a Guice singleton implementing FileRunnerAction that
 * acts on the tab returned by IEditorManager.getCurrentTab(). Most wrap an existing text action
 * (case change, regex transformer, keyword formatter) and call it with a new ActionEvent whose
 * source is the current tab. The clause and declaration commands look up the tab's DBCompletion in
 * the shared completion map and search the SQLFile parse tree it holds, then move the selection or
 * caret. Every command that defines a default key stroke combines the platform menu shortcut
 * modifier with Shift.
 */
package com.torvirix.filerunner.commands;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.completion.CompletionUtils;
import com.torvirix.filerunner.completion.DBCompletion;
import com.torvirix.filerunner.completion.TokenFinder;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.sql.sqlserver.CaretPosition;
import com.torvirix.filerunner.sql.sqlserver.ClauseUtility;
import com.torvirix.filerunner.sql.sqlserver.SQLServerSQLService;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.sql.transform.declare.DeclareBlock;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.editors.SnippetInserter;
import com.torvirix.filerunner.view.rsyntaxtextarea.LowerSelectionCaseActionFixed;
import com.torvirix.filerunner.view.rsyntaxtextarea.SingleLineCommentToggleAction;
import com.torvirix.filerunner.view.rsyntaxtextarea.UpperSelectionCaseActionFixed;
import com.torvirix.filerunner.view.tools.SQLTool;
import com.siggemannen.core.Tuple;
import com.siggemannen.sql.antler.TSqlLexer;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class AdvanceEditorCommands {

	@Singleton
	public static class UppercaseSelectionAction implements FileRunnerAction {

		/**
		 * Created once with the singleton and reused on every invocation; the editor to change
		 * arrives through the event source and is not stored here.
		 */
		private final UpperSelectionCaseActionFixed usca = new UpperSelectionCaseActionFixed();
		private final IEditorManager manager;

		@Inject
		public UppercaseSelectionAction(IEditorManager manager) {
			this.manager = manager;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The current tab becomes the event source so the wrapped case action edits that tab;
			// the command string is the wrapped action's own name.
			usca.actionPerformed(new ActionEvent(manager.getCurrentTab(), 0, usca.getName()));
		}

		@Override
		public String id() {
			return "uppercase-selection";
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_U, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
		}

	}

	@Singleton
	public static class LowercaseSelectionAction implements FileRunnerAction {

		private final LowerSelectionCaseActionFixed lsca = new LowerSelectionCaseActionFixed();
		private final IEditorManager manager;

		@Inject
		public LowercaseSelectionAction(IEditorManager manager) {
			this.manager = manager;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			lsca.actionPerformed(new ActionEvent(manager.getCurrentTab(), 0, lsca.getName()));
		}

		@Override
		public String id() {
			return "lowercase-selection";
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_L, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
		}

	}

	@Singleton
	public static class SwitchExpressionAction implements FileRunnerAction {

		/**
		 * Swaps the operands around an operator: for "a = b" group 2 is a, groups 3 to 5 are " = "
		 * and group 6 is b, so the replacement $1$6$3$4$5$2 yields "b = a".
		 */
		RegexTextTransformer sEquals = new RegexTextTransformer("switchEquals","(^|\\s*)([^\\s]+)(\\s*)(=|,|<|<=|>=|\\-|\\+)(\\s*)([^\\s]+)","$1$6$3$4$5$2");
		private final IEditorManager manager;

		@Inject
		SwitchExpressionAction(IEditorManager manager) {
			this.manager = manager;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			sEquals.actionPerformed(new ActionEvent(manager.getCurrentTab(),e.getID(), sEquals.getName()));
		}
		
		@Override
		public String id() {
			return "switchEquals";
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_0, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
		}
		
	}

	@Singleton
	public static class MarkSQLClauseAction implements FileRunnerAction {
		
		private final IEditorManager manager;
		/**
		 * Maps each editor to its completion setup; the second element of the tuple is the
		 * DBCompletion that holds that tab's parsed SQL.
		 */
		private final Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> completionMap;

		@Inject
		MarkSQLClauseAction(IEditorManager manager, Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> completionMap) {
			this.manager = manager;
			this.completionMap = completionMap;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			RSyntaxTextArea getCurrentTab = manager.getCurrentTab();
			DBCompletion provider = completionMap.get(getCurrentTab).second();
			SQLFile file = provider.getParseTree();
			Clause clause = ClauseUtility.findOuterest(file, new CaretPosition(getCurrentTab));
			if (clause != null) {
				// The stop token's stop index points at the clause's last character, while select
				// takes an exclusive end, so 1 is added: a clause covering characters 10 to 25
				// selects 10 to 26. When no clause is found the selection is left unchanged.
				getCurrentTab.select(clause.getContext().start.getStartIndex(),clause.getContext().stop.getStopIndex()+1);
			}
		}
		
		@Override
		public String id() {
			return "mark-statement";
		}
		
	}

	@Singleton
	public static class GotoDeclarationAction implements FileRunnerAction {
		
		private final IEditorManager manager;
		private final Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> completionMap;
		
		@Inject
		GotoDeclarationAction(IEditorManager manager, Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> completionMap) {
			this.manager = manager;
			this.completionMap = completionMap;
		}
		
		@Override
		public String id() {
			return "goto-declaration";
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			RSyntaxTextArea getCurrentTab = manager.getCurrentTab();
			DBCompletion provider = completionMap.get(getCurrentTab).second();
			SQLFile file = provider.getParseTree();
			// Without a parse tree there is nothing to search, so the command does nothing.
			if (file == null)
				return;
			// Dot and mark are ordered so a selection made backwards, dot 12 and mark 5, still
			// gives the range 5 to 12; with no selection both equal the caret.
			int min = Math.min(getCurrentTab.getCaret().getDot(),getCurrentTab.getCaret().getMark());
			int max = Math.max(getCurrentTab.getCaret().getDot(),getCurrentTab.getCaret().getMark());
			TokenFinder token = CompletionUtils.getTokenAtPosition(file.getContext(), min, max);
			if (token != null && token.getRule() != null) {
				// only variable tokens have a declaration to jump to
				if (token.getRule() != null && token.getNode().getSymbol().getType() == TSqlLexer.LOCAL_ID) {
					gotoDeclaration(file, token, getCurrentTab);
				}
			}
		}
		
		public static void gotoDeclaration(SQLFile file, TokenFinder token, JTextComponent getCurrentTab) {
			int caretpos = getCurrentTab.getCaretPosition();
			List<DeclareBlock> params = SQLServerSQLService.getDeclaredVariables(file, caretpos);
			for (DeclareBlock db : params) {
				if (db.getVariable().equalsIgnoreCase(token.getNode().getText())) {
					// The caret move is deferred with invokeLater, so it runs after the current
					// event has been handled.
					SwingUtilities.invokeLater(() -> {
						getCurrentTab.setCaretPosition(db.variableToken.getStartIndex());
					});
				}
			}
		}
		
	}

	@Singleton
	public static class ToggleCommentsAction implements FileRunnerAction {

		SingleLineCommentToggleAction slc;
		@Inject
		ToggleCommentsAction(IEditorManager manager, Map<RSyntaxTextArea, Tuple<List<AutoCompletion>, DBCompletion>> completionMap) {
			// The lambda runs when the toggle asks for tokens, not at construction, so it resolves
			// whichever tab is current at that moment and returns the tokens its DBCompletion has
			// for line l.
			slc = new SingleLineCommentToggleAction("Toggle comments", null, null, null, null, l -> {
				DBCompletion provider = completionMap.get(manager.getCurrentTab()).second();
				return provider.getTokensOnLine(l);
			});
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			slc.actionPerformed(e);
		}
		@Override
		public String id() {
			return "comment-toggle";
		}
		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_C,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
		}
		
	}

	@Singleton
	public static class MultilineCommentAction implements FileRunnerAction {

		RegexTextTransformer multilineCommentor = new RegexTextTransformer(id(),"(?s)^(.*)$","/*$1*/");
		private final IEditorManager manager;

		@Inject
		MultilineCommentAction(IEditorManager manager) {
			this.manager = manager;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			multilineCommentor.actionPerformed(new ActionEvent(manager.getCurrentTab(),0, multilineCommentor.getName()));
		}
		
		@Override
		public String id() {
			return "comment-multiline";
		}
		
		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_X,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
		}
		
	}

	@Singleton
	public static class KeywordsFormatterAction implements FileRunnerAction {

		/**
		 * The formatter's name matches id() and is used as the command string of the event built
		 * below.
		 */
		private final KeywordsFormatter keywordsFormatter = new KeywordsFormatter("keywordsFormatter");
		private final IEditorManager manager;

		@Inject
		KeywordsFormatterAction(IEditorManager manager) {
			this.manager = manager;
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			keywordsFormatter.actionPerformed(new ActionEvent(manager.getCurrentTab(), 0, keywordsFormatter.getName()));
		}

		@Override
		public String id() {
			return "keywordsFormatter";
		}

		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_F,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
		}
		
	}

	@Singleton
	public static class InsertSnippetAction implements FileRunnerAction {
		
		private final IEditorManager manager;
		private final SnippetInserter snipper;
		private final JFrame mainFrame;
		
		@Inject
		InsertSnippetAction(IEditorManager manager, SnippetInserter snipper, @Named("mainFrame") JFrame mainFrame) {
			this.manager = manager;
			this.snipper = snipper;
			this.mainFrame = mainFrame;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Config is read on every run, so changes to the configured SQL tools apply the next
			// time the command runs.
			Config config = ConfigHandler.getConfig();
			// Shows the snippet chooser over the main frame; a null result means no tool was
			// picked and the editor stays untouched.
			SQLTool tool = snipper.present(config.getSqlTools(), mainFrame);
			if (tool != null) {
				// replaceSelection overwrites selected text with the command, or inserts it at the
				// caret when nothing is selected.
				manager.getCurrentTab().replaceSelection(tool.getCommand());
			}
		}
	
		@Override
		public String id() {
			return "insertSnippet";
		}
		
		@Override
		public KeyStroke getDefaultKeyStroke() {
			return KeyStroke.getKeyStroke(KeyEvent.VK_I,Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | java.awt.event.InputEvent.SHIFT_DOWN_MASK);
		}
		
	}

}
