/*
 * Clause tied to an ANTLR parse context, carrying the DDL object and the operation it describes.
 */
package com.torvirix.filerunner.sql.ddl;

import org.antlr.v4.runtime.ParserRuleContext;

public class DDLClause implements IDDLClause
{
    private final ParserRuleContext context;
    /**
     * The context is fixed at construction; object and operation stay null until set, unless the
     * second constructor supplies the object.
     */
    private DDLObject ddlObject;
    private DDLOperation ddlOperation;

    public DDLClause(ParserRuleContext context)
    {
        this.context = context;
    }

    public DDLClause(ParserRuleContext context, DDLObject ddl)
    {
        this.context = context;
        this.ddlObject = ddl;
    }

    @Override
    public ParserRuleContext getContext()
    {
        return context;
    }

    @Override
    public DDLObject getDdlObject()
    {
        return ddlObject;
    }

    /**
     * Protected, so only subclasses or this package can replace the object.
     */
    protected void setDdlObject(DDLObject ddlObject)
    {
        this.ddlObject = ddlObject;
    }

    @Override
    public DDLOperation getDdlOperation()
    {
        return ddlOperation;
    }

    public void setDdlOperation(DDLOperation ddlOperation)
    {
        this.ddlOperation = ddlOperation;
    }
}
