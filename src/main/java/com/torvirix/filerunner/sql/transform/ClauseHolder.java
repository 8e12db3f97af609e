/*
 * A clause that can also collect and return child clauses.
 */
package com.torvirix.filerunner.sql.transform;

import java.util.List;

public interface ClauseHolder extends Clause{

    void addClause(Clause clause);

    List<Clause> getClauses();

}
