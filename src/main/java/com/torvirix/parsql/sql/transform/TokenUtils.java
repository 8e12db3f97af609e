/*
 * Static helpers over lexer token lists: take the rest of a line after a token, strip blank tokens
 * from either end, and test a token's text for line breaks. The trim helpers return new lists and
 * leave the caller's list unchanged.
 */
package com.torvirix.parsql.sql.transform;

import java.util.ArrayList;
import java.util.List;

public final class TokenUtils {

	private TokenUtils() {
	}

	/**
	 * The tokens after index up to, not including, the next NEWLINE token.
	 */
	public static List<ISQLToken> getTokensUntilNewLine(String text, List<ISQLToken> tokens, int index) {
		List<ISQLToken> result = new ArrayList<>();
		// Starts after index, so the token at index is never included; an index at or past the
		// last token gives an empty list.
		for (int i = index + 1; i < tokens.size(); i++) {
			ISQLToken t = tokens.get(i);
			if (t.getTokenType() == TokenType.NEWLINE) {
				break;
			}
			result.add(t);
		}
		return result;
	}

	/**
	 * Drops leading WHITESPACE and TAB tokens.
	 */
	public static List<ISQLToken> trimLeft(List<ISQLToken> tokens) {
		int from = 0;
		while (from < tokens.size() && isBlank(tokens.get(from))) {
			from++;
		}
		return new ArrayList<>(tokens.subList(from, tokens.size()));
	}

	/**
	 * Drops trailing WHITESPACE and TAB tokens.
	 */
	public static List<ISQLToken> trimRight(List<ISQLToken> tokens) {
		int to = tokens.size();
		while (to > 0 && isBlank(tokens.get(to - 1))) {
			to--;
		}
		return new ArrayList<>(tokens.subList(0, to));
	}

	public static boolean tokenContainsNewLine(ISQLToken token, String text) {
		// The loop includes end because token ends are inclusive; a carriage return alone also
		// counts as a line break.
		for (int i = token.getStart(); i <= token.getEnd(); i++) {
			char c = text.charAt(i);
			if (c == '\n' || c == '\r') {
				return true;
			}
		}
		return false;
	}

	private static boolean isBlank(ISQLToken t) {
		return t.getTokenType() == TokenType.WHITESPACE || t.getTokenType() == TokenType.TAB;
	}
}
