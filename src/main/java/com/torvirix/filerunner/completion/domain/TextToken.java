/*
 * Pairs a parsed SQL token with its source text. The pair prints as the token followed by a space
 * and the text.
 */
package com.torvirix.filerunner.completion.domain;

import com.torvirix.parsql.sql.transform.ISQLToken;

public class TextToken {
	private final ISQLToken token;
	private final String text;
	public TextToken(ISQLToken token, String text) {
		this.token = token;
		this.text = text;
	}

	@Override
	public String toString() {
		return this.getToken().toString()+" "+this.getText();
	}

	public String getText() {
		return text;
	}

	public ISQLToken getToken() {
		return token;
	}
}
