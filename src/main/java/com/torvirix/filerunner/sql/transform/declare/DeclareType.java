package com.torvirix.filerunner.sql.transform.declare;

/**
 * Kind of declared entry: a plain variable, a table variable or a cursor.
 */
public enum DeclareType {

    VARIABLE,
    TABLE,
    CURSOR

}
