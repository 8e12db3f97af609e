/*
 * Writes a SQL file in a given encoding and runs it through RunFilesInDBs against a proxy
 * Database. It then compares the text its script runner read with the string that was written.
 */
package com.torvirix.filerunner.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.IScriptRunner;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SQL files run from disk reach the script runner decoded in their own encoding, without a byte
 * order mark.
 */
class RunFilesInDBsEncodingTest {
	@TempDir
	Path dir;

	/**
	 * Runs the file against a database whose runner only records the script it is given.
	 */
	private String scriptSeenByRunner(Path file) throws InterruptedException {
		BlockingQueue<String> scripts = new LinkedBlockingQueue<>();
		// Only runScript is handled: it drains the Reader into a string and queues it, and every
		// other call returns null.
		IScriptRunner runner = (IScriptRunner) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IScriptRunner.class }, (p, m, args) -> {
					if (m.getName().equals("runScript")) {
						StringWriter text = new StringWriter();
						try (Reader r = (Reader) args[0]) {
							r.transferTo(text);
						} catch (IOException e) {
							throw new UncheckedIOException(e);
						}
						scripts.add(text.toString());
					}
					return null;
				});
		// The database answers createRunner with the recording runner and returns null for
		// everything else.
		Database db = (Database) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Database.class },
				(p, m, args) -> m.getName().equals("createRunner") ? runner : null);
		RunFilesInDBs.run(List.of(new Server(db, List.of("test"))), null, List.of(file.toFile()), new ArrayList<>(), null);
		// The queue is polled with a 20 second limit instead of being read at once, so the run can
		// hand over the script from any thread; if nothing arrives, poll gives null and the
		// comparison fails.
		return scripts.poll(20, TimeUnit.SECONDS);
	}

	@Test
	void utf16FileWithByteOrderMarkIsRead() throws Exception {
		String sql = "select N'åäö €' as x\nGO\n";
		Path file = dir.resolve("utf16.sql");
		byte[] text = sql.getBytes(Charset.forName("UTF-16LE"));
		// The two extra leading bytes hold the UTF-16LE byte order mark, which must not appear in
		// the text the runner sees.
		byte[] bytes = new byte[text.length + 2];
		bytes[0] = (byte) 0xFF;
		bytes[1] = (byte) 0xFE;
		System.arraycopy(text, 0, bytes, 2, text.length);
		Files.write(file, bytes);
		assertEquals(sql, scriptSeenByRunner(file));
	}

	@Test
	void windows1252FileIsRead() throws Exception {
		String sql = "select 'café – naïve' as y\n";
		Path file = dir.resolve("ansi.sql");
		// This file has no byte order mark, and letters such as é are single windows-1252 bytes
		// that are not valid UTF-8 on their own, so reading them as UTF-8 would not give back the
		// same string.
		Files.write(file, sql.getBytes(Charset.forName("windows-1252")));
		assertEquals(sql, scriptSeenByRunner(file));
	}
}
