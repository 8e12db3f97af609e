package com.torvirix.filerunner.completion.domain;

/**
 * One documented argument of a built-in function, as read from docs.json.
 */
public class FunctionArgs {
	private String name;
	private String description;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
