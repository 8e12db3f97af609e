package com.torvirix.parsql.sql.transform;

/**
 * A token of {@link TSQLLexer}. Both offsets are inclusive, so the token's text is
 * {@code text.substring(getStart(), getEnd() + 1)}.
 */
public interface ISQLToken {

	int getStart();

	int getEnd();

	TokenType getTokenType();

	default boolean in(TokenType... types) {
		TokenType type = getTokenType();
		for (TokenType t : types) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}
}
