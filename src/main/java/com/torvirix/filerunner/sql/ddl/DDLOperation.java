/*
 * Kinds of DDL operation; each constant's operation string is identical to its name, so
 * CREATE_OR_ALTER gives "CREATE_OR_ALTER" and getOperation matches name().
 */
package com.torvirix.filerunner.sql.ddl;

public enum DDLOperation implements DDLOperationType
{

    ALTER("ALTER"), CREATE("CREATE"), DROP("DROP"), CREATE_OR_ALTER("CREATE_OR_ALTER"), ADD("ADD"), DISABLE(
            "DISABLE"), ENABLE("ENABLE"), MISC("MISC");

    private final String operation;

    DDLOperation(String operation)
    {
        this.operation = operation;
    }

    @Override
    public String getOperation()
    {
        return operation;
    }

}
