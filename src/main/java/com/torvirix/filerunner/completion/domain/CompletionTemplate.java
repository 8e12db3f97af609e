package com.torvirix.filerunner.completion.domain;

/**
 * One editor template read from the templates folder: the keyword that is typed, its description
 * and the text it expands to.
 */
public class CompletionTemplate {
	private final String keywords;
	private final String description;
	private final String text;

	public CompletionTemplate(String keywords, String description, String text) {
		this.keywords = keywords;
		this.description = description;
		this.text = text;
	}

	public String getKeywords() {
		return keywords;
	}

	public String getDescription() {
		return description;
	}

	public String getText() {
		return text;
	}
}
