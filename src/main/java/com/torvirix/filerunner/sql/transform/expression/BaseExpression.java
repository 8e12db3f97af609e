/*
 * Ties an Expression node to the parse tree it came from, giving its source text, the tree as a
 * rule context when it is one, and its first token.
 */
package com.torvirix.filerunner.sql.transform.expression;

import java.util.Optional;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Nodes that are kept in the Expression hierarchy
 *
 *
 */
public class BaseExpression extends Expression {
	private String			value;
	private final ParseTree	tree;
	private boolean			inited	= false;

	public BaseExpression( ParseTree pt) {
		tree = pt;
	}

	public String getValue() {
		// The inited flag, not a null check, marks the cache. Text is read on the first call only,
		// and a null tree yields null once without being retried.
		if (!inited) {
			value	= tree != null ? tree.getText() : null;
			inited	= true;
		}
		return value;
	}

	public ParseTree getTree() {
		return tree;
	}

	public ParserRuleContext getTreeAsContext() {
		return tree instanceof ParserRuleContext ? (ParserRuleContext) tree : null;
	}

	public Token getSafeToken(TerminalNode tn) {
		return tn != null ? tn.getSymbol() : null;
	}

	@Override
	public Optional<Token> getStartToken() {
		if (tree != null) {
			Object payload = tree.getPayload();
			// A terminal's payload is its token. A rule context is its own payload, so its start
			// token is used instead, which may be null.
			if (payload instanceof Token) {
				return Optional.of((Token) payload);
			} else if (payload instanceof ParserRuleContext) {
				return Optional.ofNullable(((ParserRuleContext) payload).getStart());
			}
		}
		return Optional.empty();
	}
}
