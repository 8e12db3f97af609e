package com.torvirix.dbrunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a script into batches at GO lines ("GO" alone on a line, optionally with a repeat count
 * and a line comment). Lines inside strings, quoted or bracketed names and block comments are
 * never separators. Optionally a batch also ends at every top-level semicolon, for drivers that
 * run one statement per execute; trigger bodies (BEGIN ... END;) stay whole.
 */
final class ScriptSplitter {

	private static final Pattern GO_LINE = Pattern.compile("\\s*GO(?:\\s+(\\d+))?\\s*(?:--.*)?", Pattern.CASE_INSENSITIVE);

	private enum State {
		CODE, STRING, QUOTED, BRACKET, BLOCK_COMMENT
	}

	/**
	 * A batch with its 1-based first and last line in the script and how often it runs.
	 */
	static final class Batch {
		final String text;
		final int firstLine;
		final int lastLine;
		final int repeat;

		Batch(String text, int firstLine, int repeat) {
			this.text = text;
			this.firstLine = firstLine;
			this.lastLine = firstLine + (int) text.chars().filter(c -> c == '\n').count();
			this.repeat = repeat;
		}
	}

	private final boolean splitOnSemicolon;
	private final List<Batch> batches = new ArrayList<>();
	private StringBuilder current = new StringBuilder();
	private int firstLine = 1;
	private boolean hasCode;
	private final List<String> words = new ArrayList<>();
	private final StringBuilder word = new StringBuilder();

	private ScriptSplitter(boolean splitOnSemicolon) {
		this.splitOnSemicolon = splitOnSemicolon;
	}

	static List<Batch> split(String script, boolean splitOnSemicolon) {
		return new ScriptSplitter(splitOnSemicolon).run(script);
	}

	private List<Batch> run(String script) {
		final String[] lines = script.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
		State state = State.CODE;
		int depth = 0;
		for (int ln = 0; ln < lines.length; ln++) {
			final String line = lines[ln];
			if (state == State.CODE) {
				final Matcher go = GO_LINE.matcher(line);
				if (go.matches()) {
					// The newline before the GO line does not belong to the batch.
					if (current.length() > 0) {
						current.setLength(current.length() - 1);
					}
					flush(go.group(1) != null ? Integer.parseInt(go.group(1)) : 1);
					firstLine = ln + 2;
					continue;
				}
			}
			for (int i = 0; i < line.length(); i++) {
				final char c = line.charAt(i);
				final char next = i + 1 < line.length() ? line.charAt(i + 1) : 0;
				current.append(c);
				switch (state) {
				case CODE:
					if (c == '-' && next == '-') {
						endWord();
						current.append(line, i + 1, line.length());
						i = line.length();
					} else if (c == '/' && next == '*') {
						endWord();
						current.append(next);
						i++;
						state = State.BLOCK_COMMENT;
						depth = 1;
					} else if (c == '\'' || c == '"' || c == '[') {
						endWord();
						hasCode = true;
						state = c == '\'' ? State.STRING : c == '"' ? State.QUOTED : State.BRACKET;
					} else if (c == ';' && splitOnSemicolon && endsStatement()) {
						flush(1);
						firstLine = ln + 1;
					} else if (Character.isLetterOrDigit(c) || c == '_') {
						word.append(c);
						hasCode = true;
					} else {
						endWord();
						hasCode |= !Character.isWhitespace(c);
					}
					break;
				case STRING:
				case QUOTED:
				case BRACKET:
					final char close = state == State.STRING ? '\'' : state == State.QUOTED ? '"' : ']';
					if (c == close) {
						if (next == close) {
							current.append(next);
							i++;
						} else {
							state = State.CODE;
						}
					}
					break;
				case BLOCK_COMMENT:
					if (c == '/' && next == '*') {
						current.append(next);
						i++;
						depth++;
					} else if (c == '*' && next == '/') {
						current.append(next);
						i++;
						if (--depth == 0) {
							state = State.CODE;
						}
					}
					break;
				}
			}
			endWord();
			if (ln < lines.length - 1) {
				current.append('\n');
			}
		}
		flush(1);
		return batches;
	}

	private void endWord() {
		if (word.length() > 0) {
			words.add(word.toString().toUpperCase(Locale.ROOT));
			word.setLength(0);
		}
	}

	/**
	 * A semicolon inside CREATE [TEMP] TRIGGER ends the statement only after END.
	 */
	private boolean endsStatement() {
		endWord();
		int w = 0;
		if (words.size() > w && words.get(w).equals("CREATE")) {
			w++;
			if (words.size() > w && (words.get(w).equals("TEMP") || words.get(w).equals("TEMPORARY"))) {
				w++;
			}
			if (words.size() > w && words.get(w).equals("TRIGGER")) {
				return words.get(words.size() - 1).equals("END");
			}
		}
		return true;
	}

	private void flush(int repeat) {
		if (hasCode) {
			batches.add(new Batch(current.toString(), firstLine, repeat));
		}
		current = new StringBuilder();
		hasCode = false;
		words.clear();
	}
}
