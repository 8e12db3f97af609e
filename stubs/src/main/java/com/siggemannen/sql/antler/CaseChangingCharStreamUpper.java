// Stand-in for the outside T-SQL parser library (com.siggemannen.sql.antler): a character stream for the lexer that upper-cases what it looks at.
package com.siggemannen.sql.antler;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.misc.Interval;

/**
 * Lets the lexer see every character upper-cased, so keyword rules are written in upper case only.
 * Text, positions and the source name come unchanged from the wrapped stream.
 */
public class CaseChangingCharStreamUpper implements CharStream {

	private final CharStream stream;

	public CaseChangingCharStreamUpper(CharStream stream) {
		this.stream = stream;
	}

	@Override
	public int LA(int i) {
		int c = stream.LA(i);
		if (c <= 0) {
			return c;
		}
		return Character.toUpperCase(c);
	}

	@Override
	public String getText(Interval interval) {
		return stream.getText(interval);
	}

	@Override
	public void consume() {
		stream.consume();
	}

	@Override
	public int mark() {
		return stream.mark();
	}

	@Override
	public void release(int marker) {
		stream.release(marker);
	}

	@Override
	public int index() {
		return stream.index();
	}

	@Override
	public void seek(int index) {
		stream.seek(index);
	}

	@Override
	public int size() {
		return stream.size();
	}

	@Override
	public String getSourceName() {
		return stream.getSourceName();
	}

	@Override
	public String toString() {
		return stream.toString();
	}
}
