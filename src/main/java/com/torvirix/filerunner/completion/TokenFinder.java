/*
 * Parse-tree listener that finds the token covering a character position, or covering the end of a
 * range. During a walk it tracks the rule just entered and the last token before the position. It
 * ends the walk by throwing FinishedWalkingException once it reaches that token or passes the
 * position.
 */
package com.torvirix.filerunner.completion;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.TerminalNode;

public class TokenFinder implements ParseTreeListener {
	private final int position;
	private final int end;

	private TerminalNode node;
	private ParserRuleContext rule;
	private ParserRuleContext lastRule;
	private TerminalNode lastNode;
	
	public TokenFinder(int position) {
		this(position, position);
	}
	
	public TokenFinder(int start, int end) {
		this.position = start;
		this.end = end;
	}

	public void visitTerminal(TerminalNode node) {
		Token symbol = node.getSymbol();
		if (within(symbol)) {
			this.node = node;
			throw new FinishedWalkingException();
		} else if (position > symbol.getStartIndex()) {
			this.lastRule = rule;
			this.lastNode = node;
		} else if (position < symbol.getStartIndex()) {
			this.rule = null;
			throw new FinishedWalkingException();
		}
	}
	
	private boolean within(Token token) {
		// Offsets are inclusive on both ends, matching ANTLR's start and stop indexes.
		return position >= token.getStartIndex() && position <= token.getStopIndex() ||
				end >= token.getStartIndex() && end <= token.getStopIndex();
	}

	public void visitErrorNode(ErrorNode node) {
		Token symbol = node.getSymbol();
		if (within(symbol)) {
			this.node = node;
			throw new FinishedWalkingException();
		} else if (position > symbol.getStartIndex()) {
			this.lastRule = rule;
			this.lastNode = node;
		} else if (position < symbol.getStartIndex()) {
			this.rule = null;
			throw new FinishedWalkingException();
		}
	}

	public void enterEveryRule(ParserRuleContext ctx) {
		this.rule = ctx;
	}

	public void exitEveryRule(ParserRuleContext ctx) {
		this.rule = null;
	}

	public ParserRuleContext getRule() {
		return rule;
	}

	public ParserRuleContext getLastRule() {
		return this.lastRule;
	}

	public TerminalNode getNode() {
		return node;
	}

	public TerminalNode getLastNode() {
		return this.lastNode;
	}

	public int getPosition() {
		return position;
	}
}
