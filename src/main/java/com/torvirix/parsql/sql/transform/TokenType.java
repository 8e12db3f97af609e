package com.torvirix.parsql.sql.transform;

/**
 * Token kinds of {@link TSQLLexer}. The ordinal is carried from line to line by the syntax
 * highlighter, so {@link #getFromTypeOrdinal(int)} must stay the inverse of {@link #ordinal()}.
 */
public enum TokenType {
	WHITESPACE,
	TAB,
	NEWLINE,
	COMMA,
	START_BRACKET,
	END_BRACKET,
	STATEMENT_SPLITTER,
	NUMBER,
	CURRENCY_NUMBER,
	HEX_NUMBER,
	SCOPE_OR_SYSFUNCTION_OPERATOR,
	OPERATOR,
	ILLEGAL_OPERATOR,
	KEYWORD,
	COMMENT,
	MULTICOMMENT,
	NESTED_MULTICOMMENT,
	MULTILINE_STRING,
	IDENTIFIER,
	BRACES_IDENTIFIER,
	DOUBLE_QUOTE_IDENTIFIER,
	VARIABLE,
	STRING,
	ILLEGAL_IDENTIFIER,
	GENERIC_SEPARATOR,
	ERROR;

	private static final TokenType[] VALUES = values();

	public static TokenType getFromTypeOrdinal(int ordinal) {
		return VALUES[ordinal];
	}
}
