package com.torvirix.fileutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.io.Reader;

/**
 * Decodes a stream in the given charset and drops a leading byte order mark (U+FEFF).
 */
public class SkipBOMReader extends Reader {
	private final PushbackReader reader;

	public SkipBOMReader(InputStream in, String charsetName) throws IOException {
		reader = new PushbackReader(new InputStreamReader(in, charsetName), 1);
		int first = reader.read();
		if (first != -1 && first != '\uFEFF') {
			reader.unread(first);
		}
	}

	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		return reader.read(cbuf, off, len);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
