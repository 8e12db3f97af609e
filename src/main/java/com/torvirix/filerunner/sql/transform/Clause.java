/*
 * Any node of the transformed tree that can return its backing parse context.
 */
package com.torvirix.filerunner.sql.transform;

import org.antlr.v4.runtime.ParserRuleContext;

public interface Clause {

	ParserRuleContext getContext();

}
