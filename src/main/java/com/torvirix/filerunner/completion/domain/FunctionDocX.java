package com.torvirix.filerunner.completion.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * Documentation of one built-in function, as read from docs.json.
 */
public class FunctionDocX {
	private String name;
	private String description;
	private List<FunctionArgs> args = new ArrayList<>();

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public List<FunctionArgs> getArgs() {
		return args;
	}
}
