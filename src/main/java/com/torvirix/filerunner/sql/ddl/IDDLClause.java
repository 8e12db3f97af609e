/*
 * A Clause that also names the DDL object it affects and the operation applied.
 */
package com.torvirix.filerunner.sql.ddl;

import com.torvirix.filerunner.sql.transform.Clause;

public interface IDDLClause  extends Clause
{
    DDLObject getDdlObject();
    
    DDLOperation getDdlOperation();
}
