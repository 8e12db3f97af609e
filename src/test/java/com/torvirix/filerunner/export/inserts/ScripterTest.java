/*
 * Checks that scripting a query's rows to the clipboard target replaces whatever the clipboard
 * held with one INSERT statement per row, in row order.
 */
package com.torvirix.filerunner.export.inserts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.LocalServers;
import com.torvirix.dbrunner.table.ScriptOptions;
import com.torvirix.filerunner.core.ClipboardUtils;
import com.torvirix.filerunner.sql.OutputBuilder;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class ScripterTest {

	@Test
	void clipboardTargetPutsTheScriptOnTheClipboard() throws Exception {
		// Puts other text on the clipboard first, so the assertion can only pass if the script
		// replaced it.
		ClipboardUtils.setStringDataToClipboard("before");
		final Database db = LocalServers.postgres();
		final ScriptOptions options = new ScriptOptions();
		options.setTableName("target");
		try (Connection c = db.createConnection(LocalServers.DATABASE, null); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT * FROM (VALUES (1, 'a'), (2, 'b'), (3, 'c')) t(id, name)")) {
			new Scripter(null).script(OutputBuilder.toScriptOutput(null, OutputBuilder.toClipboard(), options), db, rs);
		}
		// Column names come out double-quoted and the table name unquoted, and each statement ends
		// with the platform line separator; row (2, 'b') gives INSERT INTO target ("id", "name")
		// VALUES (2, 'b');
		final String line = "INSERT INTO target (\"id\", \"name\") VALUES (%d, '%s');" + System.lineSeparator();
		assertEquals(String.format(line, 1, "a") + String.format(line, 2, "b") + String.format(line, 3, "c"), ClipboardUtils.getStringDataFromClipboard());
	}
}
