/*
 * Evaluates one clause against a frame and returns the resulting frame; evaluation may throw.
 */
package com.torvirix.filerunner.sql.run;

import com.torvirix.filerunner.sql.transform.Clause;

public interface IClauseDebugTransformer {
    IFrame evaluate(Clause clause, IFrame frame) throws Exception;
}
