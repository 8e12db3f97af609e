/*
 * Exposes further DDL objects that belong to an implementing DDL object.
 */
package com.torvirix.filerunner.sql.ddl;

import java.util.List;

public interface DDLObjectSecondary
{
    List<DDLObject> getSecondaries();
}
