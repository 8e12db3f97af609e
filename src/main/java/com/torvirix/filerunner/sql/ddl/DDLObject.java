/*
 * Describes an object targeted by DDL: its SQL name and its object type.
 */
package com.torvirix.filerunner.sql.ddl;

import com.torvirix.filerunner.sql.transform.expression.SQLName;

public interface DDLObject
{
    SQLName getName();

    ISQLObjectType getObjectType();

}
