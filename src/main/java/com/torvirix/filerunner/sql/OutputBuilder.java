/*
 * Builds the IOutput values that tell a run where its results go. The four plain targets are
 * shared constant lambdas that only report a fixed OutputFormat, so each factory method hands back
 * the same instance on every call. FileOutput and ScriptOutput carry extra data. ScriptOutput
 * pairs a scripter and its options with the IOutput that receives the script. FileOutput counts
 * exports through addExported so that generateNextFile can pick a fresh file name once a file has
 * been written.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.dbrunner.table.ScriptOptions;
import com.torvirix.filerunner.core.FileUtils;
import com.torvirix.filerunner.export.ExportAction;
import com.torvirix.filerunner.export.inserts.IScripter;

import java.io.File;

public class OutputBuilder {

	private static final IOutput TEXT_OUTPUT = () -> OutputFormat.TEXT;
	private static final IOutput TABLE_OUTPUT = () -> OutputFormat.TABLE;
	private static final IOutput NEW_WINDOW_OUTPUT = () -> OutputFormat.NEW_WINDOW;
	private static final IOutput CLIPBOARD_OUTPUT = () -> OutputFormat.CLIPBOARD;

	public static FileOutput toFile(ExportAction exporter, File f, Object preferences) {
		return new FileOutput(f, exporter, preferences);
	}
	
	public static ScriptOutput toScriptOutput(IScripter scripter, IOutput actualOutput, ScriptOptions options) {
		return new ScriptOutput(scripter, actualOutput, options);
	}

	public static IOutput toNewWindow() {
		return NEW_WINDOW_OUTPUT;
	}

	public static IOutput toClipboard() {
		return CLIPBOARD_OUTPUT;
	}

	public static IOutput toTable() {
		return TABLE_OUTPUT;
	}

	public static IOutput toText() {
		return TEXT_OUTPUT;
	}

	/**
	 * Reports SCRIPT as its own format while keeping the real destination in actualOutput.
	 */
	public static class ScriptOutput implements IOutput {
		private final IScripter scripter;
		private final ScriptOptions preferences;
		private final IOutput actualOutput;

		ScriptOutput(IScripter scripter, IOutput actualOutput, ScriptOptions preferences) {
			this.scripter = scripter;
			this.actualOutput = actualOutput;
			this.preferences = preferences;
		}

		@Override
		public OutputFormat getFormat() {
			return OutputFormat.SCRIPT;
		}

		public ScriptOptions getPreferences() {
			return preferences;
		}

		public IOutput getActualOutput() {
			return actualOutput;
		}
		
		public IScripter getScripter() {
			return scripter;
		}

	}

	public static class FileOutput implements IOutput {

		private final File file;
		private final ExportAction exporter;
		private final Object preferences;
		/**
		 * Only addExported increments this; while it is zero, generateNextFile returns the
		 * configured file unchanged.
		 */
		private int filesExported = 0;
		/**
		 * Last numeric suffix tried; it is kept across calls so numbering carries on instead of
		 * restarting at 1.
		 */
		private int lastInt = 0;

		FileOutput(File f, ExportAction exporter, Object preferences) {
			this.file = f;
			this.exporter = exporter;
			this.preferences = preferences;
		}

		@Override
		public OutputFormat getFormat() {
			return OutputFormat.FILE;
		}

		public File getFile() {
			return this.file;
		}

		public ExportAction getExporter() {
			return exporter;
		}

		public Object getPreferences() {
			return preferences;
		}

		public void addExported() {
			filesExported++;
		}

		public int getFilesExported() {
			return filesExported;
		}

		/**
		 * Example: after one export, if the configured file exists, the loop tries the base name
		 * plus 1 plus the extension, then plus 2, and so on until a name is free. If the
		 * configured file does not exist, the loop never runs and that file is returned as is.
		 */
		public File generateNextFile() {
			if (this.filesExported == 0) {
				return this.file;
			}
			File orig = this.file;
			String ext;
			// Append an increasing number to the base name until a free file name is found
			while (orig.exists()) {
				ext = FileUtils.getExtension(orig);
				if (ext == null) {
					ext = "";
				}
				lastInt++;
				orig = new File(FileUtils.getFileWithoutExtension(this.file) + lastInt + ext);
			}
			return orig;
		}

	}

}
