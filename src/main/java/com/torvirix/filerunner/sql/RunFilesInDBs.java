/*
 * Runs a script text, or a list of script files, against every database of every given server on a
 * background thread and reports progress to a list of listeners. run reports the start on the
 * caller's thread. The background task then calls runInternal once per file, or once with no file,
 * and finally reports the finish and closes every server's sessions. runInternal gives the
 * listeners a fresh RunContext before each server and each database, and it opens one runner per
 * database.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.core.FileRunnerProgressReporter;
import com.torvirix.fileutils.EncodingDetector;
import com.torvirix.fileutils.SkipBOMReader;
import com.siggemannen.backgroundrunner.BackgroundRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunFilesInDBs {

	private static final EncodingDetector encodingDetector = new EncodingDetector();
	private static final Logger LOGGER = LoggerFactory.getLogger( RunFilesInDBs.class );

	public static void run(List<Server> servers, String script, List<File> files, List<FileRunnerProgressReporter> progress,
			IOutput output) {
		// Defaults to executing the script rather than only parsing it.
		run(servers, script, files, progress, new SQLOptions.Builder().parseOnly(false).build(), output);
	}

	public static void run(List<Server> servers, String script, List<File> files, List<FileRunnerProgressReporter> progress, SQLOptions options,
			IOutput output) {
		if (progress == null) {
			throw new IllegalArgumentException("progress list cannot be null");
		}
		// Happens on the caller's thread, before the background task is created.
		progress.stream().forEach(listener -> listener.reportStarted(options));
		BackgroundRunner br = new BackgroundRunner(() -> {
			try {
				if (files != null) {
					for (File file : files) {
						runInternal(servers, file, script, progress, options, output);
					}
				} else {
					runInternal(servers, null, script, progress, options, output);
				}
			} catch (Exception e) {
				LOGGER.error("Error while running queries", e);
			} finally {
				progress.stream().forEachOrdered(listener -> listener.reportFinished());
				for (Server server : servers) {
					server.getDatabase().closeAllSessions();
				}
			}

		});
		br.execute();
	}

	/**
	 * Runs the file, or the script when no file is given, in every database of every server
	 */
	private static void runInternal(List<Server> servers, File file, String script, List<FileRunnerProgressReporter> progress, SQLOptions options, IOutput output) {

		for (Server server : servers) {
			if (options.isCancelled()) {
				break;
			}
			progress.forEach(listener -> {
				listener.setRunContext(new RunContext(server, null, null, null, options, output));
				listener.reportServerStarted();
			});
			for (String db : server.getDatabases()) {
				// Cancellation here returns instead of breaking, so reportServerFinished is not
				// sent for this server.
				if (options.isCancelled()) {
					return;
				}
				progress.forEach(listener -> listener.setRunContext(new RunContext(server, db, file, script, options, output)));
				try {
					Reader reader = null;
					if (file != null) {
						// The encoding is detected from the file itself, and the reader skips a
						// leading byte order mark.
						reader = new BufferedReader(
								new SkipBOMReader(new FileInputStream(new File(file.getPath())), encodingDetector.detectFileEncoding(new File(file.getPath()))));
					} else {
						reader = new StringReader(script);
					}

					try {
						if (options.isCancelled()) {
							return;
						}
						IScriptRunner runner = server.getDatabase().createRunner(db, options);
						try {
							runner.runScript(reader, 
									progress.stream().map(listener -> listener).collect(Collectors.toList()),
									options);
						} finally {
							// Closes the runner before the reader is closed, even when runScript
							// throws.
							runner.closeConnection();
						}
					} finally {
						reader.close();
					}
				} catch (Exception ex) {
					// Listeners hear of the failure before the exception is wrapped and rethrown,
					// which ends the remaining databases and servers.
					progress.stream().forEach(listener -> listener.reportScriptFailure("Script run", null, ex, false));
					throw new RuntimeException("Exception " + ex + "occured while processing db:" + db + ", file:" + (file != null ? file.getName() : "-"), ex);
				}
			}
			progress.forEach(listener -> {
				listener.setRunContext(new RunContext(server, null, null, null, options, output));
				listener.reportServerFinished();
			});
		}
	}

}
