/*
 * Snapshot of one debugger step: the scope, the clause and the variables known after it,
 * optionally linked to the frame before it.
 */
package com.torvirix.filerunner.sql.sqlserver.run;

import com.torvirix.filerunner.sql.run.IDebugVariable;
import com.torvirix.filerunner.sql.run.IFrame;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.Scope;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class Frame implements IFrame {
	List<IDebugVariable> vars=new ArrayList<>();
	private final Optional<IFrame> prev;
	private final Scope scope;
	private final Clause clause;
	
	/**
	 * Copies the given variable references into its own list and has no previous frame.
	 */
	public Frame(Scope scope, Clause c, List<IDebugVariable> vars) {
		this.clause=c;
		this.vars.addAll(vars);
		this.prev=Optional.empty();
		this.scope=scope;
	}
	/**
	 * Links to framePrev and starts with an empty variable list, which the clause transformer
	 * fills through the package-visible vars field.
	 */
	public Frame(Scope scope, Clause c, IFrame framePrev) {
		this.clause=c;
		this.prev=Optional.of(framePrev);
		this.scope=scope;
	}
	@Override
	public Optional<IFrame> getPrevious() {
		return prev;
	}

	@Override
	public Scope getScope() {
		return this.scope;
	}

	@Override
	public Clause getClause() {
		return this.clause;
	}

	@Override
	public List<? extends IDebugVariable> getVariables() {
		// Returns the live list, not a copy.
		return this.vars;
	}

}
