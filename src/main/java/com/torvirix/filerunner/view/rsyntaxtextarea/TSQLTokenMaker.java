/*
 * Adapts TSQLLexer to RSyntaxTextArea. Each line is lexed from a start state rebuilt from the
 * previous line's last token type, and the lexer's tokens are translated into RSyntaxTextArea
 * token types. A line that ends inside an unfinished construct gets a trailing marker token; its
 * negative type encodes either the nested comment level or the TokenType ordinal to resume with.
 * The per-instance unfinishedState map records which RSyntaxTextArea type each lexer state
 * produced, so the next line's marker can be turned back into a lexer state.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import com.torvirix.parsql.sql.transform.ISQLToken;
import com.torvirix.parsql.sql.transform.ITokenState;
import com.torvirix.parsql.sql.transform.TSQLLexer;
import com.torvirix.parsql.sql.transform.TokenResult;
import com.torvirix.parsql.sql.transform.TokenType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.text.Segment;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMaker;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;

public class TSQLTokenMaker extends AbstractTokenMaker {
	// Internal token types at or below these values carry the nested comment
	// level or the ordinal of an unfinished TokenType into the next line.
	private static final int MULTILINE_TOKEN_TYPE = -100000;
	private static final int SPANNED_TOKEN_TYPE = -200000;

	/**
	 * Line comments start with "--" and have no closing string.
	 */
	private static final String[] LINE_COMMENTS = { "--", null };

	/**
	 * Maps a positive lexer end state to the RSyntaxTextArea type of its unfinished token. It is
	 * filled lazily and read in reverse by internalTokenStateFromTokenMakerTokenType, so its
	 * contents build up over the life of this instance.
	 */
	private final Map<Integer, Integer> unfinishedState = new HashMap<>();

	@Override
	public boolean isIdentifierChar(int language, char ch) {
		// Lets '@' and '#' count as identifier characters, so a name starting with them is treated
		// as one word.
		return super.isIdentifierChar(language, ch) || ch == '@' || ch == '#';
	}

	@Override
	public String[] getLineCommentStartAndEnd(int languageIndex) {
		return LINE_COMMENTS;
	}

	@Override
	public Token getTokenList(Segment text, int initialTokenType,
			int startOffset) {
		resetTokenList();

		char[] array = text.array;
		int offset = text.offset;
		int count = text.count;
		int end = (offset + count);
		// Added to a segment-relative token start, this gives the document offset of that token.
		int newStartOffset = startOffset - offset;

		// With no carried state, lexing starts in state 0 with no nested comment.
		ParseTokenState ts = new ParseTokenState(0,
				offset, 0);
		TokenType tt = null;

		if (initialTokenType != Token.NULL) {
			int nestedCommentLevel = 0;
			// Spanned markers hold a TokenType ordinal: -200003 yields ordinal 3, and that
			// TokenType is then mapped to an RSyntaxTextArea type.
			if (initialTokenType <= SPANNED_TOKEN_TYPE) {
				tt = TokenType
						.getFromTypeOrdinal(SPANNED_TOKEN_TYPE - initialTokenType);
				initialTokenType = TSQLTokenMaker
						.mapTSQLTokenToTokenMakerToken(tt);
			} else if (initialTokenType < MULTILINE_TOKEN_TYPE
					&& initialTokenType > SPANNED_TOKEN_TYPE) {
				// Comment markers hold the depth: -100002 gives nesting level 2.
				nestedCommentLevel = MULTILINE_TOKEN_TYPE - initialTokenType;
				initialTokenType = Token.COMMENT_MULTILINE;
			}

			// Turns the RSyntaxTextArea type back into the lexer state that produced it on an
			// earlier line. A type not found in unfinishedState is passed on unchanged.
			initialTokenType = internalTokenStateFromTokenMakerTokenType(
					initialTokenType);
			ts = new ParseTokenState(initialTokenType, offset,
					nestedCommentLevel, tt);
		}

		TokenResult result = TSQLLexer.parse(array, offset, end, ts);
		List<ISQLToken> tokens = result.getTokens();
		for (int i = 0; i < tokens.size(); i++) {
			ISQLToken t = tokens.get(i);
			addToken(text, t.getStart(), t.getEnd(),
					mapTSQLTokenToTokenMakerToken(t.getTokenType()),
					t.getStart() + newStartOffset);
		}
		// A positive end state means the line ended inside an unfinished token.
		if (result.getState().getState() > 0) {
			int last = offset;
			if (result.getTokens().size() > 0) {
				// The text after the last complete token, or the whole line if there are no
				// tokens, is painted as the unfinished token.
				last = tokens.get(result.getTokens().size() - 1).getEnd() + 1;
			}

			Integer lastToken = unfinishedState
					.computeIfAbsent(result.getState().getState(), k -> {
						return mapTSQLTokenToTokenMakerToken(
								result.getState().getUnfinishedToken().get());
					});

			addToken(text, last, end - 1, lastToken,
					last + newStartOffset);

			// The last token's type is what RSyntaxTextArea passes back as initialTokenType for
			// the next line, so this marker carries what to resume.
			if (result.getState().getNestedCommentLevel() > 0) {
				lastToken = MULTILINE_TOKEN_TYPE
						- result.getState().getNestedCommentLevel();
				addToken(text, end, end, lastToken, end + newStartOffset);
			} else if (result.getState().getUnfinishedToken().isPresent()) {
				TokenType unfinishedToken = result.getState()
						.getUnfinishedToken().get();

				lastToken = SPANNED_TOKEN_TYPE - unfinishedToken.ordinal();
				addToken(text, end, end, lastToken, end + newStartOffset);
			}

		} else {
			// A finished line ends with a null token, so the next line starts from Token.NULL.
			addNullToken();
		}

		return firstToken;
	}

	/**
	 * Reverse lookup over unfinishedState. If several states map to the same type, the first one
	 * in the HashMap's iteration order wins.
	 */
	private int internalTokenStateFromTokenMakerTokenType(int tokenType) {
		for (Integer i : unfinishedState.keySet()) {
			if (tokenType == unfinishedState.get(i)) {
				return i;
			}
		}
		return tokenType;
	}

	@Override
	public int getClosestStandardTokenTypeForInternalType(int type) {
		// Spanned markers are painted as strings and comment markers as multiline comments; every
		// other type is returned as is.
		if (type <= SPANNED_TOKEN_TYPE) {
			return Token.LITERAL_CHAR;
		}
		if (type <= MULTILINE_TOKEN_TYPE) {
			return Token.COMMENT_MULTILINE;
		}
		return type;
	}

	@Override
	public boolean getCurlyBracesDenoteCodeBlocks(int languageIndex) {
		return true;
	}


	/**
	 * A helper method to map a {@link TokenType} to a RSyntaxTextArea token
	 * type.
	 *
	 * @param t Token type (from a {@link TSQLLexer}).
	 * @return The matching RSyntaxTextArea token type.
	 */
	public static int mapTSQLTokenToTokenMakerToken(TokenType t) {
		// NESTED_MULTICOMMENT and MULTILINE_STRING map to the internal marker bases, which
		// getClosestStandardTokenTypeForInternalType turns into paintable types. Unlisted types
		// become ERROR_IDENTIFIER.
		switch(t) {
			case WHITESPACE:
			case TAB:
				return Token.WHITESPACE;
			case NEWLINE:
				return Token.ERROR_CHAR;
			case COMMA:
			case START_BRACKET:
			case STATEMENT_SPLITTER:
			case END_BRACKET:
				return Token.SEPARATOR;
			case NUMBER:
			case CURRENCY_NUMBER:
				return Token.LITERAL_NUMBER_DECIMAL_INT;
			case HEX_NUMBER:
				return Token.LITERAL_NUMBER_HEXADECIMAL;
			case SCOPE_OR_SYSFUNCTION_OPERATOR:
			case OPERATOR:
			case ILLEGAL_OPERATOR:
				return Token.OPERATOR;
			case KEYWORD:
				return Token.RESERVED_WORD;
			case COMMENT:
				return Token.COMMENT_EOL;
			case MULTICOMMENT:
				return Token.COMMENT_MULTILINE;
			case NESTED_MULTICOMMENT:
				return MULTILINE_TOKEN_TYPE;
			case MULTILINE_STRING:
				return SPANNED_TOKEN_TYPE;
			case IDENTIFIER:
			case BRACES_IDENTIFIER:
			case DOUBLE_QUOTE_IDENTIFIER:
				return Token.IDENTIFIER;
			case VARIABLE:
				return Token.VARIABLE;
			case STRING:
				return Token.LITERAL_CHAR;
			case ILLEGAL_IDENTIFIER:
			default:
				return Token.ERROR_IDENTIFIER;
		}
	}

	/**
	 * A helper method to map a RSyntaxTextArea token type to a TSQL
	 * (approximation)
	 *
	 * @param t Token type
	 * @return The TSQL token type.
	 */
	public static TokenType mapTokenToToken(int t) {

		// This is not an exact inverse of mapTSQLTokenToTokenMakerToken: ERROR_CHAR returns
		// ILLEGAL_IDENTIFIER rather than NEWLINE, SEPARATOR returns GENERIC_SEPARATOR, and the
		// internal marker types fall through to ERROR.
		switch (t) {
			case Token.RESERVED_WORD:
				return TokenType.KEYWORD;
			case Token.WHITESPACE:
				return TokenType.WHITESPACE;
			case Token.COMMENT_EOL:
				return TokenType.COMMENT;
			case Token.COMMENT_MULTILINE:
				return TokenType.MULTICOMMENT;
			case Token.IDENTIFIER:
				return TokenType.IDENTIFIER;
			case Token.OPERATOR:
				return TokenType.OPERATOR;
			case Token.VARIABLE:
				return TokenType.VARIABLE;
			case Token.SEPARATOR:
				return TokenType.GENERIC_SEPARATOR;
			case Token.LITERAL_CHAR:
				return TokenType.STRING;
			case Token.LITERAL_NUMBER_DECIMAL_INT:
				return TokenType.NUMBER;
			case Token.LITERAL_NUMBER_HEXADECIMAL:
				return TokenType.HEX_NUMBER;
			case Token.ERROR_IDENTIFIER:
				return TokenType.ILLEGAL_IDENTIFIER;
			case Token.ERROR_CHAR:
				return TokenType.ILLEGAL_IDENTIFIER;
			default:
				return TokenType.ERROR;
		}
	}

    @Override
    public TokenMap getWordsToHighlight() {
        // The true argument makes lookups ignore case; keywords and built-ins share RESERVED_WORD
        // styling.
        TokenMap tokenMap = new TokenMap(true);

        TSQLLexer.KEYWORDS.forEach(kw -> tokenMap.put(kw, Token.RESERVED_WORD));
        TSQLLexer.BUILD_INS.forEach(kw -> tokenMap.put(kw, Token.RESERVED_WORD));

        return tokenMap;
    }

	/**
	 * Immutable starting state handed to TSQLLexer.parse. State 0 is the normal start, and a null
	 * unfinished token is held as an empty Optional.
	 */
	private final class ParseTokenState implements ITokenState {

		private final int state;
		private final int tokenStart;
		private final int nestedCommentLevel;
		private final Optional<TokenType> unfinishedToken;

		public ParseTokenState(int state, int tokenStart,
				int nestedCommentLevel) {
			this(state, tokenStart, nestedCommentLevel, null);
		}

		public ParseTokenState(int state, int tokenStart, int nestedCommentLevel, TokenType unfinishedToken) {
			super();
			this.state = state;
			this.tokenStart = tokenStart;
			this.nestedCommentLevel = nestedCommentLevel;
			this.unfinishedToken = Optional.ofNullable(unfinishedToken);
		}

		@Override
		public Optional<TokenType> getUnfinishedToken() {
			return unfinishedToken;
		}

		public int tokenStart() {
			return tokenStart;
		}

		@Override
		public int getState() {
			return state;
		}

		@Override
		public int getNestedCommentLevel() {
			return nestedCommentLevel;
		}

		@Override
		public String toString() {
			return "State=" + state + ", tokenStart =" + tokenStart
					+ ", nestedLevel=" + nestedCommentLevel;
		}

	}
}
