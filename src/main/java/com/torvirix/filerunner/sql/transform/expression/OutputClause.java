/*
 * Implemented by clauses that carry OUTPUT clauses, exposing each parsed Output.
 */
package com.torvirix.filerunner.sql.transform.expression;

import com.torvirix.filerunner.sql.transform.Clause;

import java.util.List;

public interface OutputClause extends Clause {

    List<Output> getOutputClauses();

}
