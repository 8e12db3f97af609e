/*
 * A debugging frame: its scope, its current clause, its visible variables, and an optional link to
 * the previous frame.
 */
package com.torvirix.filerunner.sql.run;

import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.Scope;

import java.util.List;
import java.util.Optional;

public interface IFrame{

    public Scope getScope();

    public Clause getClause();

    public Optional<IFrame> getPrevious();

    public List<? extends IDebugVariable> getVariables();

}
