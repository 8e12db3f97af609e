/*
 * A named, typed debug variable whose value can be read and replaced.
 */
package com.torvirix.filerunner.sql.run;

public interface IDebugVariable{

    public String getName();

    public String getType();

    public Object getValue();

    public void setValue(Object value);

}
