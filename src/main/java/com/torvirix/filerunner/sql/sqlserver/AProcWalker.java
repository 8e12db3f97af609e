/*
 * Base class for token walkers handed to BasicSQLTokenizer.walk. Subclasses implement apply and
 * return false to stop the walk, using matches for case-insensitive keyword tests and isId to
 * recognise any of three identifier token types.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.parsql.sql.transform.ISQLToken;
import com.torvirix.parsql.sql.transform.TokenType;

import java.util.function.BiFunction;

public abstract class AProcWalker implements BiFunction<ISQLToken, String, Boolean>
{
    protected boolean matches(String token, String... alternatives){
        for (String alt : alternatives){
            if (alt.equalsIgnoreCase(token)){
                return true;
            }
        }
        return false;
    }

    protected boolean isId(ISQLToken token){
        return token.in(TokenType.BRACES_IDENTIFIER, TokenType.DOUBLE_QUOTE_IDENTIFIER, TokenType.IDENTIFIER);
    }

}
