/*
 * Describes a table shown while debugging, by its name, value and type.
 */
package com.torvirix.filerunner.sql.run;

public interface IDebugTable {

    public String getName();

    public Object getValue();

    public String getType();

}
