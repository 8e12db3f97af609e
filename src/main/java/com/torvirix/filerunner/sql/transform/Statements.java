/*
 * Shared base for statement containers. It keeps child clauses in insertion order, stores the
 * enclosing scope, and makes each child that is itself a scope point back to this container as its
 * parent.
 */
package com.torvirix.filerunner.sql.transform;

import java.util.ArrayList;
import java.util.List;

public abstract class Statements implements Clause, Scope {

    protected final List<Clause> clauses = new ArrayList<>();

    private Scope parent;

    public void addClause(Clause clause) {
		clauses.add(clause);

		if (clause instanceof Scope) {
			((Scope) clause).setParent(this);

			if (clause instanceof Batch) {
			    // The new batch is already last, so the clause before it sits at size-2; if that
			    // clause is not a Batch, previousBatch stays unset.
			    if (clauses.size() > 1) {
			        Clause cx = clauses.get(clauses.size()-2);
			        if (cx instanceof Batch) {
			            ((Batch) clause).setPreviousBatch((Batch) cx);
                    }
                }
            }
		}
	}

	public List<Clause> getClauses() {
		return clauses;
	}

	public Scope getParent() {
		return parent;
	}

	public void setParent(Scope parent) {
		this.parent = parent;
	}

	@Override
    public String toString() {
	    return "Statements["+clauses+"]";
    }
}
