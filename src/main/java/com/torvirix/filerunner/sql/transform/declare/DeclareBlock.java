package com.torvirix.filerunner.sql.transform.declare;

import com.siggemannen.sql.antler.TSqlParser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * One declared variable, cursor or table variable of a DECLARE statement: its name, type text,
 * default value and the token where the name stands.
 */
public class DeclareBlock {
    public ParserRuleContext ctx;
    public String type;
    public Token variableToken;
    public DeclareType declareType;
    private String variable;
    private String defaultValue;
    private TSqlParser.Data_typeContext typeContext;

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setTypeContext(TSqlParser.Data_typeContext typeContext) {
        this.typeContext = typeContext;
    }
}
