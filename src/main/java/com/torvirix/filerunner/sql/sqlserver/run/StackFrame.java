/*
 * Walks the clause tree of an SQLFile depth first using a stack of ScopeClauses, one per open
 * scope, each with its clause list and a cursor. nextStatement moves the cursor, pops finished
 * scopes and descends into nested Scope clauses until it reaches a plain clause. getCurrent
 * returns the innermost entry, on which the session stores the frame and transformer.
 */
package com.torvirix.filerunner.sql.sqlserver.run;

import com.torvirix.filerunner.sql.run.IFrame;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.sql.transform.Scope;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Stack;

public class StackFrame {
	private final SQLFile file;
	private final Stack<ScopeClauses> scopes = new Stack<>();

	/**
	 * Cursor into one scope's clause list, plus the frame and transformer the session attaches at
	 * that position.
	 */
	class ScopeClauses {
		private Scope scope;
		private List<Clause> clauses;
		private int clausePosition;
		private Clause clause;
		private IFrame frame;
		private SQLServerClauseTransformer transformer;

		public Scope getScope() {
			return scope;
		}

		public List<Clause> getClauses() {
			return clauses;
		}

		public int getClausePosition() {
			return clausePosition;
		}

		public Optional<Clause> getClause() {
			if (clauses.size() == 0)
				return Optional.empty();
			if (clausePosition >= clauses.size())
				return Optional.empty();
			return Optional.of(clauses.get(clausePosition));
		}

		public IFrame getFrame() {
			return frame;
		}

		public void setFrame(IFrame frame) {
			this.frame = frame;
		}

		public SQLServerClauseTransformer getTransformer() {
			return transformer;
		}

		public void setTransformer(SQLServerClauseTransformer transformer) {
			this.transformer=transformer;
		}
	}

	public StackFrame(SQLFile file) {
		this.file = file;
		scopes.push(createScope(file));
	}

	/**
	 * Advances to the next clause, entering nested scopes and leaving finished ones.
	 * Returns true when there are no more clauses.
	 */
	public boolean nextStatement() {
		// Example: root clauses [A, S, B] with S a Scope holding [C]: calls land on A, then enter
		// S and land on C, then pop S and land on B, then pop root and return true. An empty
		// nested scope leaves the cursor on that scope with no clause.
		ScopeClauses sc=null;
		while(true) {
			if(scopes.size()==0)
				return true;
			sc = scopes.peek();
			sc.clausePosition++;
			if(sc.clausePosition<sc.clauses.size())
				break;
			scopes.pop();
		}
		Clause c = sc.clauses.get(sc.clausePosition);
		while (c instanceof Scope) {
			ScopeClauses scope = createScope((Scope) c);
			scopes.push(scope);
			scope.clausePosition++;
			c = scope.getClause().orElse(null);
		}
		return false;
	}

	public ScopeClauses getCurrent() {
		return scopes.peek();
	}

	private ScopeClauses createScope(Scope scope) {
		ScopeClauses cl = new ScopeClauses();
		cl.scope = scope;
		cl.clauses = scope.getClauses();
		// Starting at -1 lets the first increment land on clause 0; the frame names the scope
		// itself as its clause and holds no variables.
		cl.clausePosition = -1;
		cl.frame=new Frame(scope, scope, Collections.emptyList());
		return cl;
	}
}
