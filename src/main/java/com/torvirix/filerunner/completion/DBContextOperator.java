/*
 * Offers context actions as completions in an SQL editor. getCompletionsImpl finds the statement
 * nearest the caret in the parse tree held by the DBCompletion and uses a TokenFinder to pick the
 * token at the caret. It then asks the DBCompletion for actions on that identifier. Each action
 * becomes an ActionCompletion carrying the action's Runnable.
 */
package com.torvirix.filerunner.completion;

import com.torvirix.filerunner.sql.sqlserver.ClauseUtility;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.view.rsyntaxtextarea.completion.IPopupAction;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.text.JTextComponent;

import org.antlr.v4.runtime.ParserRuleContext;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBContextOperator extends DefaultCompletionProvider {

	private final DBCompletion completion;

	private static final Logger LOGGER = LoggerFactory.getLogger(DBContextOperator.class);

	public DBContextOperator(DBCompletion completion) {
		this.completion = completion;
	}

	protected List<Completion> getCompletionsImpl(JTextComponent comp) {

		// The starting lexeme is the text the provider sees before the caret. It is kept when no
		// statement or token is found at the caret.
		String lexeme = getAlreadyEnteredText(comp);

		List<Completion> retVal = new ArrayList<>();

		SQLFile tree = completion.getParseTree();
		Clause clause = ClauseUtility.findNearestStatement( comp.getCaretPosition(), tree);
		// Stays null when no statement encloses the caret, and is then passed on as null.
		TokenFinder finder = null;

		if (clause != null && clause.getContext() != null) {
			finder = CompletionUtils.getTokenAtPosition(clause.getContext(), comp.getCaretPosition());
			if (finder != null && finder.getNode() != null) {
				ParserRuleContext ruleContext = finder.getRule();
				String text = finder.getNode().getText();
				// Inside this grammar rule, the parent's full text is used as the lexeme
				if (CompletionUtils.isInExpression(ruleContext, TSqlParser.RULE_id)) {
					text = ruleContext.getParent().getText();
				}
				lexeme = text;
			}
		}
		
		// If the mapping fails, the error is logged and an empty list is returned, since nothing
		// has been added to retVal.
		List<IPopupAction> actions = completion.getActionsForIdentifier(lexeme, finder, new ArrayList<>());
		try {
			retVal.addAll(actions.stream().map(action -> new ActionCompletion(this, action)).collect(Collectors.toList()));
		} catch (Exception e) {
			LOGGER.error("Error while building completion tree", e);
		}

		return retVal;
	}

	/**
	 * A completion whose replacement text is the action's name, carrying the action's Runnable for
	 * whoever handles the selection.
	 */
	public static class ActionCompletion extends BasicCompletion {

		private final Runnable runnable;

		public ActionCompletion(CompletionProvider provider, IPopupAction action) {
			super(provider, action.getName());
			this.runnable = action.getAction();
		}

		public Runnable getRunnable() {
			return runnable;
		}

		/**
		 * All action completions compare as equal, so ordering by this method puts none ahead of
		 * another.
		 */
		@Override
		public int compareTo(Completion c2) {
			return 0;
		}
	}
}
