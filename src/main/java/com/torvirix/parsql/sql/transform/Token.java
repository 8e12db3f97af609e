/*
 * Immutable lexer token holding its type plus start and end character offsets into the text, both
 * inclusive, so a one-character token has equal start and end.
 */
package com.torvirix.parsql.sql.transform;

public class Token implements ISQLToken {
	private final TokenType type;
	private final int start;
	private final int end;

	/**
	 * @param end inclusive end offset
	 */
	public Token(TokenType type, int start, int end) {
		this.type = type;
		this.start = start;
		this.end = end;
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getEnd() {
		return end;
	}

	@Override
	public TokenType getTokenType() {
		return type;
	}

	@Override
	public String toString() {
		// Renders as type[start-end], e.g. KEYWORD[0-5] for a six-character keyword at offset 0.
		return type + "[" + start + "-" + end + "]";
	}
}
