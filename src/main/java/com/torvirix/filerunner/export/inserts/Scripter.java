/*
 * Scripts a result set into a file picked by the output format: the chosen file for FILE, or a
 * temporary .sql file for NEW_WINDOW and CLIPBOARD. After the table operator writes the script,
 * that file is opened in the editor manager or its text copied to the clipboard. Any exception
 * yields an empty Optional; otherwise the written file is returned.
 */
package com.torvirix.filerunner.export.inserts;

import com.google.inject.Inject;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.table.ITableOperator;
import com.torvirix.filerunner.core.ClipboardUtils;
import com.torvirix.filerunner.sql.IOutput;
import com.torvirix.filerunner.sql.OutputBuilder;
import com.torvirix.filerunner.sql.OutputFormat;
import com.torvirix.filerunner.view.IEditorManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Optional;

public class Scripter implements IScripter {
	private final IEditorManager manager;

	@Inject
	Scripter(IEditorManager manager) {
		this.manager = manager;
	}

	@Override
	public Optional<File> script(OutputBuilder.ScriptOutput output, Database database, ResultSet rs) {
		OutputStream ios = null;
		IOutput actualOutput = output.getActualOutput();
		File f = null;
		try {
			switch (actualOutput.getFormat()) {
				case FILE:
					OutputBuilder.FileOutput fo = (OutputBuilder.FileOutput) actualOutput;
					f = fo.getFile();
					ios = new FileOutputStream(f);
					break;
				case NEW_WINDOW:
				case CLIPBOARD:
					// Both formats need a real file: the new window opens it and the clipboard
					// copy reads it back.
					f = File.createTempFile("script_", ".sql");
					ios = new FileOutputStream(f);
					break;
			}
			// Formats other than the three handled leave no stream, so nothing is scripted.
			if (ios == null) {
				return Optional.empty();
			}
			ITableOperator tableOperator = database.getDatabaseOperator().getTableOperator();
			tableOperator.script(rs, ios, output.getPreferences());
			// Closing here flushes every byte to the file before it is opened or read; the finally
			// block's second close has no effect on a FileOutputStream.
			ios.close();

			if (actualOutput.getFormat() == OutputFormat.NEW_WINDOW) {
				manager.openFiles(Arrays.asList(f));
			} else if (actualOutput.getFormat() == OutputFormat.CLIPBOARD) {
				ClipboardUtils.setStringDataToClipboard(Files.readString(f.toPath()));
			}
		} catch (Exception e) {
			return Optional.empty();
		} finally {
			if (ios != null) {
				try {
					ios.close();
				} catch (Exception e) {
					//ignore
				}
			}
		}
		return Optional.ofNullable(f);
	}
}
