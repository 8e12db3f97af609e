/*
 * Supplies the text of a DDL operation; DDLOperation is the implementing enum.
 */
package com.torvirix.filerunner.sql.ddl;

public interface DDLOperationType
{
    String getOperation();
}
