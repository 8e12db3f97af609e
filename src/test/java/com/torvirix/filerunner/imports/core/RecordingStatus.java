/*
 * Gives importer tests a progress handle that turns cancelled as soon as one chosen status message
 * is reported, so a test can stop an import at a known row count. It also reads query results back
 * from a database as strings, so a test can compare what an import wrote with plain string lists.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.dbrunner.Database;
import com.siggemannen.core.Tuple;
import com.siggemannen.view.IStatusProgress;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

/**
 * Progress handle for importer tests: it becomes cancelled when the given message is reported.
 * Also reads back what an import wrote.
 */
public class RecordingStatus implements IStatusProgress {

	private final String cancelOn;
	/**
	 * Volatile, so a flag set by the thread that reports status is seen by whichever thread reads
	 * isCancelled().
	 */
	private volatile boolean cancelled;

	public RecordingStatus() {
		// With no message to match, the handle is cancelled only through cancel().
		this(null);
	}

	public RecordingStatus(String cancelOn) {
		this.cancelOn = cancelOn;
	}

	public SimpleProgressStatus simple() {
		return new SimpleProgressStatus(Tuple.of(null, this));
	}

	@Override
	public void status(String message) {
		// The match is exact, so "Imported 1000 rows" does not match "Imported 10000 rows"; with
		// cancelOn null, equals is false and reporting never cancels.
		if (message.equals(cancelOn)) {
			cancelled = true;
		}
	}

	@Override
	public void status(String message, Optional<Exception> error) {
		status(message);
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public void addListener(BiConsumer<String, Optional<Exception>> listener) {
	}

	/**
	 * Every row of the query as its values joined by "|".
	 */
	public static List<String> rows(Database db, String database, String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection c = db.createConnection(database, null); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// The first value gets no separator and later ones get "|", so a row (1, 'a')
					// becomes "1|a"; a SQL NULL comes back from getString as null and is appended
					// as the text "null".
					row.append(i > 1 ? "|" : "").append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}
}
