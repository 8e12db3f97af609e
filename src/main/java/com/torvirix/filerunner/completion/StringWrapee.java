/*
 * Case-insensitive string key: equality and hash both use the upper-cased text, so "abc" equals
 * "ABC".
 */
package com.torvirix.filerunner.completion;

class StringWrapee {

	private final String normalized;

	StringWrapee(String s) {
		normalized = s.toUpperCase();
	}

	public boolean equals(Object obj) {
		return normalized.equals(((StringWrapee) obj).normalized);
	}

	public int hashCode() {
		return normalized.hashCode();
	}

}
