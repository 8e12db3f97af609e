/*
 * Result of parsing a DECLARE statement: a clause tied to its parse context that holds one
 * DeclareBlock per declared name, filled in by DeclareParser and printed as Declare [blocks].
 */
package com.torvirix.filerunner.sql.transform.declare;

import com.torvirix.filerunner.sql.sqlserver.parser.SQLClause;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

public class Declare extends SQLClause {

    public List<DeclareBlock> block = new ArrayList<>();

    public Declare(TSqlParser.Declare_statementContext context) {
        super(context);
    }

    @Override
    public String toString() {
        return new StringBuilder()
            .append("Declare [")
            .append(block.toString())
            .append("]")
            .toString();
    }
}
