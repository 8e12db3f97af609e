/*
 * Parses T-SQL text into an SQLFile with the ANTLR lexer, parser and a rule visitor, then steps
 * through its clauses one at a time. A StackFrame tracks the position and the current frame. Step
 * advances it, decides whether variables carry over from the previous frame and whether a new
 * SQLServerClauseTransformer is needed, then records the new frame on the current ScopeClauses.
 * getFrame reads that frame back, so callers alternate step and getFrame, and all parsing happens
 * in the constructor.
 */
package com.torvirix.filerunner.sql.sqlserver.run;

import com.torvirix.dbrunner.IScriptRunner;
import com.torvirix.filerunner.sql.ServerDatabase;
import com.torvirix.filerunner.sql.run.IDebugVariable;
import com.torvirix.filerunner.sql.run.IDebuggerSession;
import com.torvirix.filerunner.sql.run.IDebuggingContext;
import com.torvirix.filerunner.sql.run.IFrame;
import com.torvirix.filerunner.sql.sqlserver.ClauseUtility;
import com.torvirix.filerunner.sql.sqlserver.SQLServerParserWalkerListener;
import com.torvirix.filerunner.sql.sqlserver.parser.GO;
import com.torvirix.filerunner.sql.sqlserver.parser.SQLRuleVisitor;
import com.torvirix.filerunner.sql.transform.Batch;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.sql.transform.Scope;
import com.siggemannen.sql.antler.CaseChangingCharStreamUpper;
import com.siggemannen.sql.antler.TSqlLexer;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Stack;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.atn.PredictionMode;

public class DebuggerSession implements IDebuggerSession {
	private final ServerDatabase database;
	private final IScriptRunner runner;
	private final String codez;
	TSqlLexer lt;
	TSqlParser tp;
	private SQLServerParserWalkerListener listener;
	private final SQLFile file;
	private final DebugScope currentScope;
	Stack<DebugScope> scopes=new Stack<>();
	List<Clause> clauses;
	int currentClause=-1;
	private StackFrame sf;
	private final IDebuggingContext debugContext;

	public DebuggerSession(ServerDatabase database, IScriptRunner runner, String codez, IDebuggingContext debugContext) {
		this.database=database;
		this.runner=runner;
		this.codez=codez;
		this.debugContext=debugContext;
		
		currentScope=new DebugScope();
		scopes.push(currentScope);
		
		// initParsers must run first, since it creates the lexer, parser and listener that the
		// next lines use.
		initParsers();
		CharStream s=CharStreams.fromString(this.codez);
		CaseChangingCharStreamUpper upper = new CaseChangingCharStreamUpper(s);
		lt.setInputStream(upper);
		CommonTokenStream tokens = new CommonTokenStream(lt);
		tp.setTokenStream(tokens);
		
		listener.reset();
		// tsql_file is the grammar's root rule; the visitor turns the parse tree into the SQLFile
		// model, and the cast assumes the visitor returns an SQLFile for it.
		file = (SQLFile) new SQLRuleVisitor().visit(tp.tsql_file());
		// The StackFrame starts before the first clause, so getFrame returns the root scope's
		// empty frame until step is called.
		sf = new StackFrame(file);
		// Prints every clause with its grammar rule name and nesting level to standard output; the
		// callback returns true for every clause.
		ClauseUtility.walk(file, (clause, parent, level) -> {
									System.out.println("Clause: "+TSqlParser.ruleNames[clause.getContext().getRuleIndex()]+", "+clause+", level:"+level);
									return true;
								   });
	}

	/**
	 * Lexer and parser start with no input, and the constructor attaches the stream afterwards.
	 * SLL prediction is faster than full LL, but ANTLR can report a syntax error under SLL for
	 * input that full LL would accept. Both report errors only to the walker listener.
	 */
	private void initParsers() {
		lt = new TSqlLexer(null);
		tp = new TSqlParser(null);
		lt.removeErrorListeners();
		tp.removeErrorListeners();
		tp.setTrace(false);
		tp.setProfile(false);
		tp.getInterpreter().setPredictionMode(PredictionMode.SLL);
		tp.setBuildParseTree(true);
		listener=new SQLServerParserWalkerListener();
		lt.addErrorListener(listener);
		tp.addErrorListener(listener);
	}

	@Override
	public ServerDatabase getCurrentDatabase() {
		return database;
	}

	@Override
	public IFrame getFrame() {
		return sf.getCurrent().getFrame();
	}

	public IScriptRunner getRunner() {
		return runner;
	}

	@Override
	public void run() {
	}


	@Override
	public void toggleBreak(int position) {
	}

	@Override
	public boolean step() throws Exception {
		// The frame and scope are read before advancing, because nextStatement can push or pop
		// scopes and change what getCurrent returns.
		StackFrame.ScopeClauses current = sf.getCurrent();
		IFrame frame = current.getFrame();
		Scope s = current.getScope();
		boolean theEnd = sf.nextStatement();
		// False means every clause has been visited; the scope stack is then empty.
		if(theEnd)
			return false;
		List<IDebugVariable> vars=new ArrayList<>();
		StackFrame.ScopeClauses newCurrent = sf.getCurrent();
		// Within the same scope, the previous frame's variables carry forward and the existing
		// transformer, with its temp table, is reused; on entering or leaving a scope a fresh
		// transformer is attached and vars stays empty.
		if(s.equals(newCurrent.getScope())) {
			vars.addAll(frame.getVariables());
			if(newCurrent.getTransformer()==null) {
				SQLServerClauseTransformer transformer = new SQLServerClauseTransformer(this.runner, debugContext);
				newCurrent.setTransformer(transformer);
			}
		} else {
			SQLServerClauseTransformer transformer = new SQLServerClauseTransformer(this.runner, debugContext);
			newCurrent.setTransformer(transformer);
		}
		
		Optional<Clause> c = newCurrent.getClause();
		if(c.isPresent()) {
			Clause clause = c.get();
			// Batch and GO clauses are not sent to the server: Batch keeps the collected
			// variables, while GO starts an empty list, since T-SQL variables do not survive a
			// batch separator.
			if(clause instanceof Batch) {
				Frame f=new Frame(newCurrent.getScope(), clause, vars);
				newCurrent.setFrame(f);
				return true;
			}
			if(clause instanceof GO) {
				Frame f=new Frame(newCurrent.getScope(), clause, Collections.emptyList());
				newCurrent.setFrame(f);
				return true;
			}		
			// Any other clause runs on the server, and the transformer returns a new frame chained
			// to the previous one.
			IFrame newFrame = newCurrent.getTransformer().evaluate(clause, frame);
			newCurrent.setFrame(newFrame);
		}
		// Also true when the current scope has no clause to show, such as an empty nested scope.
		return true;
	}

	@Override
	public void edit(String newCode) {	
	}

	@Override
	public void evaluate(String newCode) {
	}
	
	@Override
	public void release() {
	}

}
