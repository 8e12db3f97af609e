package com.torvirix.fileutils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Finds the charset of a text file: its byte order mark if it has one, else UTF-8 if the bytes are
 * valid UTF-8, else windows-1252. Returns Java charset names.
 */
public class EncodingDetector {
	private static final String SINGLE_BYTE_DEFAULT = "windows-1252";
	private static final int FAST_SAMPLE_SIZE = 64 * 1024;

	/**
	 * Looks at the whole file.
	 */
	public String detectFileEncoding(File file) throws IOException {
		return detect(file, Long.MAX_VALUE);
	}

	/**
	 * Looks at the first 64 KB only. A file that cannot be read gives UTF-8.
	 */
	public String detectFileEncodingFast(File file) {
		try {
			return detect(file, FAST_SAMPLE_SIZE);
		} catch (IOException e) {
			return StandardCharsets.UTF_8.name();
		}
	}

	private String detect(File file, long limit) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			byte[] buf = new byte[8192];
			int n = in.readNBytes(buf, 0, 4);
			String bom = bomCharset(buf, n);
			if (bom != null) {
				return bom;
			}
			Utf8Validator validator = new Utf8Validator();
			long read = 0;
			int len = n;
			while (len > 0) {
				if (!validator.accept(buf, len)) {
					return SINGLE_BYTE_DEFAULT;
				}
				read += len;
				if (read >= limit) {
					// The sample may end inside a character, which is not held against it.
					return StandardCharsets.UTF_8.name();
				}
				len = in.read(buf, 0, (int) Math.min(buf.length, limit - read));
			}
			return validator.pending == 0 ? StandardCharsets.UTF_8.name() : SINGLE_BYTE_DEFAULT;
		}
	}

	private static String bomCharset(byte[] b, int n) {
		if (n >= 3 && (b[0] & 0xFF) == 0xEF && (b[1] & 0xFF) == 0xBB && (b[2] & 0xFF) == 0xBF) {
			return "UTF-8";
		}
		if (n >= 4 && b[0] == 0 && b[1] == 0 && (b[2] & 0xFF) == 0xFE && (b[3] & 0xFF) == 0xFF) {
			return "UTF-32BE";
		}
		if (n >= 4 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE && b[2] == 0 && b[3] == 0) {
			return "UTF-32LE";
		}
		if (n >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) {
			return "UTF-16BE";
		}
		if (n >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xFE) {
			return "UTF-16LE";
		}
		return null;
	}

	/**
	 * Checks bytes chunk by chunk; a character may be split between chunks.
	 */
	private static final class Utf8Validator {
		/** Continuation bytes still expected. */
		private int pending;
		/** Allowed range of the next continuation byte (narrower after E0, ED, F0, F4). */
		private int min = 0x80;
		private int max = 0xBF;

		boolean accept(byte[] b, int len) {
			for (int i = 0; i < len; i++) {
				int c = b[i] & 0xFF;
				if (pending > 0) {
					if (c < min || c > max) {
						return false;
					}
					pending--;
					min = 0x80;
					max = 0xBF;
				} else if (c >= 0x80) {
					if (c >= 0xC2 && c <= 0xDF) {
						pending = 1;
					} else if (c >= 0xE0 && c <= 0xEF) {
						pending = 2;
						if (c == 0xE0) {
							min = 0xA0;
						} else if (c == 0xED) {
							max = 0x9F;
						}
					} else if (c >= 0xF0 && c <= 0xF4) {
						pending = 3;
						if (c == 0xF0) {
							min = 0x90;
						} else if (c == 0xF4) {
							max = 0x8F;
						}
					} else {
						return false;
					}
				}
			}
			return true;
		}
	}
}
