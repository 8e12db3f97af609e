package com.torvirix.parsql.sql.transform;

import java.util.List;

public class TokenResult {
	private final List<ISQLToken> tokens;
	private final ITokenState state;

	public TokenResult(List<ISQLToken> tokens, ITokenState state) {
		this.tokens = tokens;
		this.state = state;
	}

	/**
	 * The complete tokens of the segment; an unfinished token at its end is not among them.
	 */
	public List<ISQLToken> getTokens() {
		return tokens;
	}

	public ITokenState getState() {
		return state;
	}
}
