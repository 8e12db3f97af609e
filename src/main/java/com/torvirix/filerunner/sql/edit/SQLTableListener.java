/*
 * Every accept method builds a message and hands a token or rule context to one of three add
 * overloads, which narrow it to a start offset, an end offset and the line of the first token
 * before the last overload records it. Names in messages come from text() for model expressions
 * and getText() for rule contexts; when no name is found the message goes without one.
 */
package com.torvirix.filerunner.sql.edit;

import com.torvirix.filerunner.sql.CancellableCallback;
import com.torvirix.filerunner.sql.transform.dml.SelectColumn;
import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.expression.Expression;
import com.torvirix.filerunner.sql.transform.select.source.Source;

import java.util.List;
import java.util.Optional;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * Turns what the semantic validation against the database finds into editor notices: each becomes
 * a ParseError (source CONTEXT) in the given list, marking the token or rule it is about. The
 * boolean of acceptMessage marks a warning. Reports without a position are dropped. The callback
 * is handed to lookups that need metadata still loading, so validation runs again once loaded.
 */
public class SQLTableListener implements ISQLColumnTableListener {

	/**
	 * Owned by the caller; this listener only appends to it, and a null list makes every report
	 * vanish.
	 */
	private final List<ParseError> errors;
	/**
	 * May be null; getCallbackForContext then returns an empty Optional.
	 */
	private final CancellableCallback callback;

	public SQLTableListener(List<ParseError> errors, CancellableCallback callback) {
		this.errors = errors;
		this.callback = callback;
	}

	@Override
	public Optional<CancellableCallback> getCallbackForContext() {
		return Optional.ofNullable(callback);
	}

	@Override
	public void acceptUnresolvedTableAlias(SelectColumn columnSource, String alias) {
		// An empty start token becomes null, which the token overload drops without a report.
		add(columnSource.getStartToken().orElse(null), "Unresolved table alias: " + alias, false);
	}

	@Override
	public void acceptUnresolvedTableAlias(ParserRuleContext tableSource, String alias) {
		add(tableSource, "Unresolved table alias: " + alias, false);
	}

	@Override
	public void acceptUnresolvedColumn(SelectColumn column) {
		String name = text(column.getColumn());
		// Falls back to plain "Unresolved column" when the column expression isn't a
		// BaseExpression.
		add(column.getStartToken().orElse(null), name != null ? "Unresolved column: " + name : "Unresolved column", false);
	}

	@Override
	public void acceptUnresolvedColumn(ParserRuleContext column) {
		// A null context yields a null message, but add discards it at its context check before
		// the message matters.
		add(column, column != null ? "Unresolved column: " + column.getText() : null, false);
	}

	@Override
	public void acceptUnresolvedTableSource(Source source) {
		String name = text(source.getSource());
		String message = name != null ? "Unresolved table source: " + name : "Unresolved table source";
		// The rule's span marks the whole source; the start token is the fallback and marks only
		// that one token.
		if (source.getTreeAsContext() != null) {
			add(source.getTreeAsContext(), message, false);
		} else {
			add(source.getStartToken().orElse(null), message, false);
		}
	}

	@Override
	public void acceptUnresolvedVariable(ParserRuleContext context) {
		add(context, context != null ? "Unresolved variable: " + context.getText() : null, false);
	}

	@Override
	public void acceptUnresolvedObject(ParserRuleContext objectContext, String object) {
		add(objectContext, "Unresolved object: " + object, false);
	}

	@Override
	public void acceptErrorMessage(ParserRuleContext tableSource, String message) {
		add(tableSource, message, false);
	}

	@Override
	public void acceptMessage(ParserRuleContext messagePoint, String message, boolean warning) {
		add(messagePoint, message, warning);
	}

	@Override
	public void acceptMessage(Token messagePoint, String message, boolean warning) {
		add(messagePoint, message, warning);
	}

	/**
	 * The source text of an expression read straight from the parse tree, else null.
	 */
	private static String text(Expression expression) {
		return expression instanceof BaseExpression ? ((BaseExpression) expression).getValue() : null;
	}

	private void add(ParserRuleContext context, String message, boolean warning) {
		if (context == null || context.getStart() == null) {
			return;
		}
		Token start = context.getStart();
		Token stop = context.getStop();
		// The mark ends at the stop token unless it is missing or ends before the start begins;
		// e.g. start at 10–14 and stop at 20–25 gives 10–25, while a stop ending at 8 keeps 10–14.
		int end = stop != null && stop.getStopIndex() >= start.getStartIndex() ? stop.getStopIndex() : start.getStopIndex();
		add(start.getLine(), start.getStartIndex(), end, message, warning);
	}

	private void add(Token token, String message, boolean warning) {
		if (token == null) {
			return;
		}
		add(token.getLine(), token.getStartIndex(), token.getStopIndex(), message, warning);
	}

	private void add(int line, int start, int end, String message, boolean warning) {
		// A negative start index means the token has no offset in the text, so it can't be marked.
		if (errors == null || message == null || start < 0) {
			return;
		}
		// Only acceptMessage can pass true here; every other accept method reports an error.
		errors.add(new ParseError(line, start, end, message, warning, ParseSource.CONTEXT));
	}
}
