package com.torvirix.parsql.sql.transform;

import java.util.Optional;

/**
 * Lexer state at the end of a line. A state above 0 means the line ended inside a token: a block
 * comment (nested to {@link #getNestedCommentLevel()}), a string or a quoted name, whose kind is
 * {@link #getUnfinishedToken()}.
 */
public interface ITokenState {

	int getState();

	int getNestedCommentLevel();

	Optional<TokenType> getUnfinishedToken();
}
