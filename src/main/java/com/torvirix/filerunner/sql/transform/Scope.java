/*
 * A clause holder that also knows its enclosing scope, forming an upward chain.
 */
package com.torvirix.filerunner.sql.transform;

public interface Scope extends ClauseHolder{

	Scope getParent();

    void setParent(Scope parent);

}
