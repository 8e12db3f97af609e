/*
 * Runs one clause on the server through the script runner and keeps T-SQL variable values between
 * steps in a local temp table holding one row with a column per variable. On each evaluate it
 * creates the table on first use, adds columns for variables the clause declares, and runs a
 * script that redeclares known variables from the table, executes the clause text and writes every
 * variable back. A second script selects the row and sets the values on the debug variables, which
 * the returned frame lists.
 */
package com.torvirix.filerunner.sql.sqlserver.run;

import com.google.common.collect.Streams;
import com.torvirix.dbrunner.IProgressReporter;
import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.core.DoubleIndexedList;
import com.torvirix.filerunner.core.ProgressReportedAdaptor;
import com.torvirix.filerunner.sql.run.IClauseDebugTransformer;
import com.torvirix.filerunner.sql.run.IDebugVariable;
import com.torvirix.filerunner.sql.run.IDebuggingContext;
import com.torvirix.filerunner.sql.run.IFrame;
import com.torvirix.filerunner.sql.sqlserver.ClauseUtility;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.declare.Declare;
import com.torvirix.filerunner.sql.transform.declare.DeclareBlock;
import com.torvirix.filerunner.sql.transform.declare.DeclareType;
import com.torvirix.filerunner.view.results.ResultSetTableModel;

import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class SQLServerClauseTransformer implements IClauseDebugTransformer {
	/**
	 * The # prefix makes a local temporary table; dashes from the random UUID become underscores
	 * so the name needs no quoting. Each transformer gets its own table.
	 */
	private final String tableName=        "#t_"+UUID.randomUUID().toString().replace("-", "_");                           
	private final IScriptRunner runner;
	private boolean inited=false;
	private final IDebuggingContext debugContext;

	public SQLServerClauseTransformer(IScriptRunner runner, IDebuggingContext debugContext) {
		this.runner=runner;
		this.debugContext=debugContext;
	}
	/**
	 * Runs once per transformer: creates the table and inserts its single row, so the later UPDATE
	 * without WHERE and the SELECT both touch exactly one row. The flag is set only after the
	 * script returns.
	 */
	private void init() throws Exception {
		if(inited)
			return;
		// 512 is the NOCOUNT bit of @@OPTIONS
		StringBuilder sb=new StringBuilder()
	            .append("CREATE TABLE ").append(tableName).append(" (ID INT NULL, NO_COUNT INT); ")
	            .append("INSERT INTO ").append(tableName).append("(ID, NO_COUNT) ")
	            .append("SELECT 1, CASE WHEN 512 & @@OPTIONS = 512 THEN 1 ELSE 0 END");

	    runner.runScript(new StringReader(sb.toString()), new ArrayList<>(), new SQLOptions());
	    inited=true;
	}
	@Override
	public IFrame evaluate(Clause clause, IFrame frame) throws Exception {
		init();
		String text = ClauseUtility.getExpressionTree(clause.getContext()).toString();
		
		StringBuilder sb=new StringBuilder();
		StringBuilder output = new StringBuilder();
		List<? extends IDebugVariable> extraVars=appendVariables(clause, frame);
		SQLOptions options = new SQLOptions();
		// Each variable newly declared by this clause becomes a nullable column named after it;
		// for example variables x INT and y DATE give ADD [x] INT NULL,[y] DATE NULL;.
		if(extraVars.size()>0) {
			StringBuilder extras=new StringBuilder().append("ALTER TABLE ").append(tableName).append(" ADD ");
			for(int i=0;i<extraVars.size();i++) {
				if(i>0)
					extras.append(",");
				IDebugVariable var = extraVars.get(i);
				extras.append("[").append(var.getName()).append("]").append(" ").append(var.getType()).append(" NULL");
			}
			extras.append(";");
			runner.runScript(new StringReader(extras.toString()), new ArrayList<>(),options);
		}
		List<? extends IDebugVariable> variables = frame.getVariables();
		// Known variables went out of scope when the previous script ended, so they are declared
		// again and loaded from the table's row; newly declared ones are left out because the
		// clause text itself declares them.
		if(variables.size()>0) {
			for(IDebugVariable vars:variables)
				sb.append("DECLARE ").append(vars.getName()).append(" ").append(vars.getType()).append(";").append(System.lineSeparator());
			sb.append("SELECT ");
			for(int i=0;i<variables.size();i++) {
				IDebugVariable var = variables.get(i);
				if(i>0)
					sb.append(",");
				sb.append(var.getName()).append(" = ").append("[").append(var.getName()).append("]");
			}
			sb.append(" FROM ").append(tableName).append(";").append(System.lineSeparator());
		}
		sb.append(text);
		// Builds both the UPDATE that writes every variable back to its column and the SELECT that
		// reads the row out. The index runs over known then new variables: with 2 known and 1 new,
		// i=0 and 1 take the known ones and i=2 takes extraVars.get(0).
		if(variables.size()+extraVars.size()>0) {
			sb.append(";").append("UPDATE ").append(tableName).append(" ").append("SET ");
			output.append("SELECT ");
			for(int i=0;i<variables.size()+extraVars.size();i++) {
				IDebugVariable var;
				if(i>=variables.size())
					var = extraVars.get(i-variables.size());
				else
					var = variables.get(i);
				if(i>0) {
					output.append(",");
					sb.append(",");
				}
				output.append("[").append(var.getName()).append("]");
				sb.append("[").append(var.getName()).append("]").append(" = ").append(var.getName());
			}
			output.append(" FROM ").append(tableName).append(";").append(System.lineSeparator());
		}
		SQLOptions options2 = new SQLOptions();
		// This run goes to the context's reporters, so the clause's own results and messages reach
		// them.
		runner.runScript(new StringReader(sb.toString()), debugContext.getSQLReporters(), options2);
		// An array gives the anonymous reporter somewhere to store a read failure, which is
		// rethrown after runScript returns.
		final Exception[] readError = new Exception[1];
		if(output.length()>0) {
			runner.runScript(new StringReader(output.toString()), Arrays.<IProgressReporter>asList(new ProgressReportedAdaptor() {
				@Override
				public void reportScriptFailure(String command, Statement s, Exception e, boolean result) {					
				}
				@Override
				public void reportScriptFinished(String command, Statement s, boolean result) {
					// Walks every result of the statement: the first pass uses the result flag
					// passed in, later ones call getMoreResults; per JDBC, no result set together
					// with an update count of -1 means nothing is left.
					int loopcount = 0;
					while (true) {
						try {
							if (loopcount > 0) {
								result = s.getMoreResults();
							}
							loopcount++;
							if (result) {
								ResultSet rs = s.getResultSet();
								try (ResultSetTableModel rstm = new ResultSetTableModel(rs, options2)) {
									rstm.process(rs, options2, r -> {
									});
									DoubleIndexedList<IDebugVariable> dl = new DoubleIndexedList<IDebugVariable>(
											Streams.concat(variables.stream(), extraVars.stream()).collect(Collectors.toList()),
											v->v.getName(), false
											);
									for (int i = 0; i < rstm.getColumnCount(); i++) {
										String column = rstm.getColumnName(i);
										// Only row 0 is read, as the table holds one row; each
										// column name is looked up as a variable name, and the
										// value is set on the same variable object the frames
										// share.
										dl.get(column).setValue(rstm.getValueAt(0, i));
									}
								} catch (Exception ex) {
									ex.printStackTrace();
									readError[0] = ex;
								}
							} else {
								int updateCount;
								if ((updateCount = s.getUpdateCount()) == -1) {
									break;
								}
								s.clearWarnings();								
							}
						} catch (Exception ex) {
							// Any other failure while walking the results ends the loop without
							// reporting.
							return;
						}
					}					
				}
			}), options);
			if(readError[0]!=null)
				throw readError[0];
		}
		// The new frame chains to the incoming one and lists known variables before new ones.
		Frame frame2 = new Frame(frame.getScope(), clause, frame);
		frame2.vars.addAll(variables);
		frame2.vars.addAll(extraVars);
		return frame2;
	}

	/**
	 * Collects only variables from a Declare clause that have both a name token and a type; table
	 * declarations are skipped, since a table type cannot be a column of the temp table.
	 */
	private List<? extends IDebugVariable> appendVariables(Clause clause, IFrame frame) {
		List<IDebugVariable> variables=new ArrayList<>();
		if(clause instanceof Declare) {
			Declare dec=(Declare)clause;
			for(DeclareBlock d:dec.block) {
				if(d.variableToken!=null && d.type!=null && d.declareType!=DeclareType.TABLE) {
					DebugVariable db=new DebugVariable(d.getVariable(), d.type);
					variables.add(db);
				}
			}
		}
		return variables;
	}
}
