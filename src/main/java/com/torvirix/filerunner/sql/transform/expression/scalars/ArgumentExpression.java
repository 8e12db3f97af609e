/*
 * Lets callers read the argument expressions of call-like expressions uniformly.
 */
package com.torvirix.filerunner.sql.transform.expression.scalars;

import com.torvirix.filerunner.sql.transform.expression.Expression;

import java.util.List;

public interface ArgumentExpression {
    List<? extends Expression> getArguments();
}
