/*
 * Accumulates SQL text in a StringBuilder; build and toString return the same text.
 */
package com.torvirix.filerunner.sql;

import java.util.function.Supplier;

public class SQLBuilder {

	private final StringBuilder sb;

	public SQLBuilder() {
		this.sb = new StringBuilder();
	}

	public SQLBuilder(String start) {
		this.sb = new StringBuilder(start);
	}

	public SQLBuilder append(String string) {
		// A line separator goes before every string, including the first. For example, new
		// SQLBuilder("SELECT").append("x").append(5) yields SELECT, a line break, then x5.
		this.sb.append(System.lineSeparator()).append(string);
		return this;
	}

	public SQLBuilder append(int integer) {
		this.sb.append(integer);
		return this;
	}

	/**
	 * The supplier is only called when test is true.
	 */
	public SQLBuilder appendIf(boolean test, Supplier<String> value) {
		if (test) {
			append(value.get());
		}
		return this;
	}

	public String build() {
		return sb.toString();
	}

	@Override
	public String toString() {
		return sb.toString();
	}

}
