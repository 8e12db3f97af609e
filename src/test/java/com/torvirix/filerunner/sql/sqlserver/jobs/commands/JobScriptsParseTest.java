/*
 * Checks that every job SQL script read through AJobCommand.readQueryString parses with no lexer
 * or parser error once it is rewritten into the text the server receives. The ? markers become
 * numbered @P parameters and $-numbered placeholders become NULL. The result then goes through a
 * TSql lexer and parser whose only error listener is the walker listener.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.commands;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvirix.filerunner.sql.sqlserver.SQLServerParserWalkerListener;
import com.siggemannen.sql.antler.CaseChangingCharStreamUpper;
import com.siggemannen.sql.antler.ErrorBlockElementsUnfinishedStrategy;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class JobScriptsParseTest {

	/**
	 * Each script is parsed as the server gets it: the driver sends ? markers as @P1, @P2 …, and
	 * the values SaveCommand and HistoryCommand write for $0, $1 … are literals (NULL here).
	 */
	@ParameterizedTest
	@ValueSource(strings = { "sqlserver_job_list.sql", "sqlserver_jobhistory_list_start.sql", "sqlserver_jobhistory_list.sql",
			"sqlserver_job_save.sql", "sqlserver_job_end.sql", "sqlserver_jobstep_save_add.sql", "sqlserver_jobstep_save_update.sql",
			"sqlserver_jobstep_save_delete.sql", "sqlserver_jobstep_name_remap.sql", "sqlserver_schedule_start.sql",
			"sqlserver_schedule_end.sql", "sqlserver_schedule_add.sql", "sqlserver_schedule_update.sql", "sqlserver_schedule_detach.sql",
			"sqlserver_schedule_attach.sql", "sqlserver_job_users.sql" })
	void scriptParsesWithoutErrors(String name) {
		String script = AJobCommand.readQueryString(name);
		assertFalse(script.isBlank(), name);
		StringBuilder sql = new StringBuilder();
		// Markers are numbered in order of appearance, so "a = ? AND b = ?" becomes "a = @P1 AND b
		// = @P2". The replacement holds no $ or backslash, so appendReplacement takes it
		// literally.
		Matcher marker = Pattern.compile("\\?").matcher(script);
		int n = 0;
		while (marker.find()) {
			marker.appendReplacement(sql, "@P" + (++n));
		}
		// Copies the text after the last marker, which would otherwise be cut off.
		marker.appendTail(sql);

		SQLServerParserWalkerListener listener = new SQLServerParserWalkerListener();
		// Both are built without input; the streams are attached once the SQL text is ready.
		TSqlLexer lexer = new TSqlLexer(null);
		TSqlParser parser = new TSqlParser(null);
		// Drops ANTLR's default console listener, so errors reach only the walker listener.
		lexer.removeErrorListeners();
		parser.removeErrorListeners();
		// SLL prediction can report errors that full LL would resolve, so the scripts must parse
		// under this faster mode too.
		parser.getInterpreter().setPredictionMode(PredictionMode.SLL);
		parser.setBuildParseTree(true);
		lexer.addErrorListener(listener);
		parser.addErrorListener(listener);
		parser.setErrorHandler(new ErrorBlockElementsUnfinishedStrategy());
		// The lookbehind turns $0, $12 and so on into NULL but skips a $ that follows another $,
		// so "$$1" stays as it is.
		lexer.setInputStream(new CaseChangingCharStreamUpper(CharStreams.fromString(sql.toString().replaceAll("(?<!\\$)\\$\\d+", "NULL"))));
		parser.setTokenStream(new CommonTokenStream(lexer));
		// tsql_file is the start rule, and the listener collects the errors during this call.
		parser.tsql_file();

		assertTrue(listener.getSqlErrors().isEmpty(), () -> name + ": " + listener.getSqlErrors());
	}
}
