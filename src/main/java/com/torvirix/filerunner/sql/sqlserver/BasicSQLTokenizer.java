/*
 * Lexes T-SQL text with TSQLLexer and passes each significant token, along with the full source
 * text, to a walker in order. Whitespace, newline, tab and all three comment token types are
 * skipped, so walkers see only code tokens. The walk ends early as soon as the walker returns
 * false.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.parsql.sql.transform.ISQLToken;
import com.torvirix.parsql.sql.transform.TSQLLexer;
import com.torvirix.parsql.sql.transform.TokenType;

import java.util.List;
import java.util.function.BiFunction;

public class BasicSQLTokenizer
{

    public static void walk(final String definition, final BiFunction<ISQLToken, String, Boolean> walker){
        List<ISQLToken> tokens = TSQLLexer.parse(definition);
        for (int i = 0; i < tokens.size(); i++){
            ISQLToken token = tokens.get(i);
            if (token.in(TokenType.WHITESPACE, TokenType.NEWLINE, TokenType.TAB,
                    TokenType.COMMENT, TokenType.MULTICOMMENT, TokenType.NESTED_MULTICOMMENT)){
                continue;
            }
            if(!walker.apply(token, definition)){
                break;
            }
        }

    }
}
