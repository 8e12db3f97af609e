// Stand-in for the outside T-SQL parser library (com.siggemannen.sql.antler): error strategy that reports blocks left open at the end of the input.
package com.siggemannen.sql.antler;

import org.antlr.v4.runtime.DefaultErrorStrategy;
import org.antlr.v4.runtime.IntStream;
import org.antlr.v4.runtime.NoViableAltException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Behaves like the default strategy, except when the input ends while the current rule still has
 * an opened BEGIN, CASE or parenthesis: that is reported as an unclosed block, through a
 * {@link RecognitionUnclosedException}, with the parser still in the rule that opened it.
 */
public class ErrorBlockElementsUnfinishedStrategy extends DefaultErrorStrategy {

	@Override
	public void reportError(Parser recognizer, RecognitionException e) {
		if (inErrorRecoveryMode(recognizer)) {
			return;
		}
		Token start = e instanceof NoViableAltException ? ((NoViableAltException) e).getStartToken() : null;
		if (reportUnclosed(recognizer, e.getOffendingToken(), isOpening(start) ? start : null)) {
			return;
		}
		super.reportError(recognizer, e);
	}

	@Override
	protected void reportUnwantedToken(Parser recognizer) {
		if (inErrorRecoveryMode(recognizer)) {
			return;
		}
		if (reportUnclosed(recognizer, recognizer.getCurrentToken(), null)) {
			return;
		}
		super.reportUnwantedToken(recognizer);
	}

	@Override
	protected void reportMissingToken(Parser recognizer) {
		if (inErrorRecoveryMode(recognizer)) {
			return;
		}
		if (reportUnclosed(recognizer, recognizer.getCurrentToken(), null)) {
			return;
		}
		super.reportMissingToken(recognizer);
	}

	/**
	 * Reports an unclosed block when the offending token is the end of the input and the current
	 * rule holds an opening token without its closing one, or the failed decision started at one.
	 */
	private boolean reportUnclosed(Parser recognizer, Token offending, Token decisionStart) {
		if (offending == null || offending.getType() != Token.EOF) {
			return false;
		}
		ParserRuleContext ctx = recognizer.getContext();
		Token opening = decisionStart != null ? decisionStart : findUnclosedOpening(ctx);
		if (opening == null) {
			return false;
		}
		beginErrorCondition(recognizer);
		String closing = opening.getType() == TSqlLexer.LR_BRACKET ? "')'" : "END";
		String msg = "unclosed block: '" + opening.getText() + "' on line " + opening.getLine() + " has no " + closing
				+ " before the end of the input";
		recognizer.notifyErrorListeners(offending, msg, new RecognitionUnclosedException(recognizer, recognizer.getInputStream(), ctx));
		return true;
	}

	/**
	 * The last BEGIN, CASE or left parenthesis among the direct children of the rule that is not
	 * followed by its END or right parenthesis.
	 */
	private static Token findUnclosedOpening(ParserRuleContext ctx) {
		if (ctx == null || ctx.children == null) {
			return null;
		}
		int open = 0;
		for (int i = ctx.children.size() - 1; i >= 0; i--) {
			ParseTree child = ctx.children.get(i);
			if (!(child instanceof TerminalNode)) {
				continue;
			}
			Token t = ((TerminalNode) child).getSymbol();
			if (isOpening(t)) {
				open++;
				if (open > 0) {
					return t;
				}
				continue;
			}
			switch (t.getType()) {
				case TSqlLexer.END:
				case TSqlLexer.RR_BRACKET:
					open--;
					break;
				default:
					break;
			}
		}
		return null;
	}

	private static boolean isOpening(Token t) {
		return t != null && (t.getType() == TSqlLexer.BEGIN || t.getType() == TSqlLexer.CASE || t.getType() == TSqlLexer.LR_BRACKET);
	}

	/**
	 * Marks a syntax error that is a block (BEGIN, CASE, parenthesis) left open at the end of the
	 * input.
	 */
	public static class RecognitionUnclosedException extends RecognitionException {

		private static final long serialVersionUID = 1L;

		public RecognitionUnclosedException(Recognizer<?, ?> recognizer, IntStream input, ParserRuleContext ctx) {
			super(recognizer, input, ctx);
			if (recognizer instanceof Parser) {
				setOffendingToken(((Parser) recognizer).getCurrentToken());
			}
		}
	}
}
