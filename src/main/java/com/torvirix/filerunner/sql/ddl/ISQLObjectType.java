/*
 * Names an SQL object type; by default the native name equals getObjectType and the mapped
 * SQLObjectType is UNKNOWN unless an implementer overrides it.
 */
package com.torvirix.filerunner.sql.ddl;

import com.torvirix.filerunner.completion.domain.SQLObjectType;

public interface ISQLObjectType
{
    String getObjectType();

    default String getNativeObjectType()
    {
        return getObjectType();
    };

    default SQLObjectType getSQLObjectType()
    {
        return SQLObjectType.UNKNOWN;
    }
}
