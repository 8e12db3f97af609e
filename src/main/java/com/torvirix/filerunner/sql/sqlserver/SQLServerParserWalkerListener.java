/*
 * Collects parse problems for the T-SQL editor from two sources. As an ANTLR error listener,
 * syntaxError turns recognizer failures into HTML-formatted ParseError entries that carry a caret
 * marker. As a parse-tree listener, the enter methods flag grammar rules that were matched in
 * incomplete or unsupported forms. Both paths append to one sqlErrors list, and getSqlErrors
 * returns that live list, so callers see later additions. reset clears the list, the recorded
 * error nodes and the counter that caps syntax reports, and it has to run before reusing the
 * instance for another parse.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.sql.edit.ParseError;
import com.torvirix.filerunner.sql.edit.ParseSource;
import com.siggemannen.sql.antler.ErrorBlockElementsUnfinishedStrategy;
import com.siggemannen.sql.antler.TSqlParser;
import com.siggemannen.sql.antler.TSqlParserBaseListener;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.IntStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.NoViableAltException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;

public class SQLServerParserWalkerListener extends TSqlParserBaseListener implements ANTLRErrorListener {

    /**
     * Error nodes met while walking the tree; emptied by reset.
     */
    private final List<ErrorNode> errors = new ArrayList<>();
    /**
     * Wrapped with Collections.synchronizedList, so single add and clear calls are synchronized,
     * but a caller iterating the returned list must lock on it itself.
     */
    private final List<ParseError> sqlErrors = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts syntaxError calls since the last reset and drives the cutoff in syntaxError.
     */
    int errorCount = 0;

    public void reset() {
        errors.clear();
        sqlErrors.clear();
        errorCount = 0;
    }

    @Override
    public void visitErrorNode(ErrorNode node) {
        errors.add(node);
    }

    public List<ParseError> getSqlErrors() {
        return sqlErrors;
    }

    @Override
    public void enterUnfinished_alias(TSqlParser.Unfinished_aliasContext ctx) {
        error(ctx, "Unfinished alias");
    }

    @Override
    public void enterInsert_column_list(TSqlParser.Insert_column_listContext ctx) {
        // The labeled column element is null when the rule matched without any column, which is
        // reported as an empty column list.
        if (ctx.insert_cols == null) {
            error(ctx, "Need to specify at least one column");
        }
    }

    @Override
    public void enterJoin_on(TSqlParser.Join_onContext ctx) {
        if (ctx.cond == null) {
            error(ctx, "Unfinished join condition");
        }
    }

    @Override
    public void enterExecute_statement_arg(TSqlParser.Execute_statement_argContext ctx) {
        // A non-null trailer label means the argument rule matched its trailing part, which is
        // reported as a trailing comma.
        if (ctx.trailer != null) {
            error(ctx, "Trailing comma");
        }
    }

    @Override
    public void enterAsterisk(TSqlParser.AsteriskContext ctx) {
        // Only a table-qualified asterisk is checked: the table name matched but the alias label
        // did not.
        if (ctx.alias == null && ctx.table_name() != null) {
            error(ctx, "Unfinished alias");
        }
    }

    @Override
    public void enterPredicate(TSqlParser.PredicateContext ctx) {
        TSqlParser.Comparison_operatorContext op = ctx.comparison_operator();
        List<TSqlParser.ExpressionContext> ls = ctx.expression();
        // Only binary comparisons with exactly two operand expressions are checked. Identical
        // sides take precedence over the NULL check. For example, "a.x = A.X" gets the
        // same-expression warning, while "x = NULL" or "NULL <> x" gets the NULL warning because
        // one side is a single child whose text is NULL. Both warnings cover the whole predicate.
        if (op != null && ls != null && ls.size() == 2) {
            if (fastCompareExpressions(ls.get(0), ls.get(1))) {
                warning(ctx, "Same expression on both sides", true);
            } else if ((ls.get(1).getChildCount() == 1 && "NULL".equalsIgnoreCase(ls.get(1).getChild(0).getText())) ||
                    (ls.get(0).getChildCount() == 1 && "NULL".equalsIgnoreCase(ls.get(0).getChild(0).getText()))) {
                warning(ctx, "NULL can never be compared to anything", true);
            }
        }
    }

    /**
     * Compares only the direct children of the two expressions: equal child count, the same node
     * class at each position, and case-insensitive equal text. getText joins token text without
     * hidden-channel whitespace, so "a+b" and "a + b" match. Deeper structure is judged by its
     * text alone. A null argument gives false.
     */
    private static boolean fastCompareExpressions(TSqlParser.ExpressionContext ex1, TSqlParser.ExpressionContext ex2) {
        if (ex1 == null || ex2 == null) {
            return false;
        }

        if (ex1.getChildCount() != ex2.getChildCount()) {
            return false;
        }

        for (int i = 0; i < ex1.getChildCount(); i++) {
            ParseTree t = ex1.getChild(i);
            ParseTree t2 = ex2.getChild(i);
            // Identical child references need no further check.
            if (t != t2) {
                if ((t == null && t2 != null) || (t2 == null && t != null)) {
                    return false;
                }

                if (t.getClass() != t2.getClass()) {
                    return false;
                }

                if (!t.getText().equalsIgnoreCase(t2.getText())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void enterBlock_statement(TSqlParser.Block_statementContext ctx) {
        if (ctx.sql_clauses().size() == 0) {
            error(ctx, "Block statement must contain a clause");
        }
    }

    @Override
    public void enterUnfinished_set_element(TSqlParser.Unfinished_set_elementContext ctx) {
        error(ctx, "Unfinished set element");
    }

    @Override
    public void enterUnpivot(TSqlParser.UnpivotContext ctx) {
        if (ctx.as_table_alias() == null || ctx.as_table_alias().table_alias() == null) {
            error(ctx, "Alias is required for unpivots");
        }
    }

    @Override
    public void enterPivot(TSqlParser.PivotContext ctx) {
        if (ctx.as_table_alias() == null || ctx.as_table_alias().table_alias() == null) {
            error(ctx, "Alias is required for pivots");
        }
    }

    @Override
    public void enterDerived_table_source(TSqlParser.Derived_table_sourceContext ctx) {
        if (ctx.as_table_alias_without_hints() == null || ctx.as_table_alias_without_hints().id() == null) {
            error(ctx, "Alias is required for subqueries");
        }
    }

    @Override
    public void enterXml_nodes_source(TSqlParser.Xml_nodes_sourceContext ctx) {
        // The two checks are independent, so a nodes call that lacks both aliases gets two errors.
        if (ctx.as_table_alias_without_hints() == null) {
            error(ctx, "Nodes call must have a table alias");
        }
        if (ctx.column_alias_list() == null) {
            error(ctx, "Nodes call must have a column alias");
        }
    }

    @Override
    public void enterUpdate_statement(TSqlParser.Update_statementContext ctx) {
        if (ctx.ddl_object() == null && ctx.rowset_function_limited() == null) {
            error(ctx, "Target table / alias must be specified");
        }
    }

    /**
     * Builds a ParseError flagged as a warning on the start line of ctx. With wholeCtx set, the
     * span starts at the first token of the rule; otherwise it starts at the last token, so only
     * that token is marked. The end is the stop token's stop index in both cases, so the context
     * must have both start and stop tokens.
     */
    private void warning(ParserRuleContext ctx, String errorMessage, boolean wholeCtx) {
        final Token t = ctx.stop;
        ParseError e2 = new ParseError(ctx.getStart().getLine(), wholeCtx ? ctx.getStart().getStartIndex() : t.getStartIndex(), ctx.getStop().getStopIndex(), errorMessage, true);
        sqlErrors.add(e2);
    }

    private void error(ParserRuleContext ctx, String errorMessage, boolean wholeCtx) {
        final Token t = ctx.stop;
        // Same span rules as warning, but uses the constructor without the warning flag.
        ParseError e2 = new ParseError(ctx.getStart().getLine(), wholeCtx ? ctx.getStart().getStartIndex() : t.getStartIndex(), ctx.getStop().getStopIndex(), errorMessage);
        sqlErrors.add(e2);
    }

    private void error(ParserRuleContext ctx, String errorMessage) {
        // The default marks only the rule's last token.
        error(ctx, errorMessage, false);
    }

    @Override
    public void enterUnfinished_predicate(TSqlParser.Unfinished_predicateContext ctx) {
        error(ctx, "Unfinished predicate");
    }

    @Override
    public void enterUnfinished_search_condition(TSqlParser.Unfinished_search_conditionContext ctx) {
        error(ctx, "Unfinished condition");
    }

    @Override
    public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
        // The give-up notice is added when the counter reaches 100. The next call still records
        // one more error and moves the counter to 101; every call after that returns here.
        if (errorCount == 101) {
            return;
        }
        errorCount++;

        // Errors from the custom unfinished-elements strategy get a shorter message: no rule name,
        // no brackets and no caret underline.
        boolean isRecognitionUnclosedException = e instanceof ErrorBlockElementsUnfinishedStrategy.RecognitionUnclosedException;
        // Errors where no alternative matched, or where input was extraneous, are tagged so
        // ParseError receives the flag.
        boolean nonViable = e instanceof NoViableAltException || msg.startsWith("extraneous input");

        String stackMessage = "";
        if (recognizer instanceof Parser) {
            // The rule invocation stack lists the innermost rule first, so index 0 names the rule
            // being parsed when the error occurred.
            List<String> stack = ((Parser) recognizer).getRuleInvocationStack();
            if (stack.size() > 0) {
                stackMessage = stack.get(0).toString();
            }
        }

        Token offendingToken = (Token) offendingSymbol;
        StringBuilder sb = new StringBuilder();
        sb.append("<html>");
        if (!isRecognitionUnclosedException) {
            sb.append(stackMessage).append("[<br>");
        }
        sb.append(escapeHtml(msg)).append("<br>");

        // Generate failing code string
        IntStream stream = recognizer.getInputStream();
        String input = "";
        // For a parser, the full source text is read from the char stream beneath the token
        // stream; for a lexer, it is read directly. Any other recognizer leaves the input empty.
        if (recognizer instanceof Parser) {
            input = ((CommonTokenStream) stream).getTokenSource().getInputStream().toString();
        } else if (recognizer instanceof Lexer) {
            input = ((CharStream) recognizer.getInputStream()).toString();
        }
        // Splits on any line-ending style, so the 1-based line number from ANTLR can index the
        // array after subtracting one.
        String[] lines = input.split("\r\n|\r|\n");

        sb.append("<pre>");

        // Generate caret line below the failing line
        try {
            // If the line index is outside the array, for instance with empty input, the exception
            // is swallowed and no source line is shown.
            sb.append(escapeHtml(lines[line - 1])).append(System.lineSeparator());
        } catch (Exception e1) {
            // ignore
        }

        // Pads the caret line so the markers start under the reported column.
        for (int i = 0; i < charPositionInLine; i++) {
            sb.append(" ");
        }

        // Without an offending token, the span covers the whole input.
        int start = 0, stop = input.length();
        if (offendingToken != null) {
            start = offendingToken.getStartIndex();
            stop = offendingToken.getStopIndex();
        }

        // Om token är EOF -> träden sätter inte korrekta tokens -> hitta vilken token som faktiskt fångade det här felet
        if (offendingToken != null && offendingToken.getType() == Token.EOF && recognizer instanceof Parser) {
            Parser p = (Parser) recognizer;
            ParserRuleContext ctx = p.getRuleContext();
            offendingToken = ctx.stop != null ? ctx.stop : ctx.start;
            start = ctx.start.getStartIndex();
            line = ctx.start.getLine();
            stop = isRecognitionUnclosedException ? ctx.start.getStopIndex() : input.length();
        }

        if (start >= 0 && stop >= 0 && !isRecognitionUnclosedException) {
            // Emits stop minus start plus one carets, capped at 1001. For example, a token at
            // 10..14 gets five carets, and a stop index before the start gets none.
            for (int i = start; i <= start + Math.min(1000, stop - start); i++) {
                sb.append("^");
            }
        }

        sb.append("</pre>");

        if (!isRecognitionUnclosedException) {
            sb.append("<br>]");
        }

        // Syntax errors are recorded as non-warnings with the non-viable flag and a file source.
        ParseError e2 = new ParseError(line, start, stop, sb.toString(), false, nonViable, ParseSource.FILE);
        sqlErrors.add(e2);

        if (errorCount == 100) {
            sqlErrors.add(new ParseError(line, start, stop, "Too many errors, parser gives up"));
        }
    }

    /**
     * The ampersand is replaced first, so the entities produced for the angle brackets are not
     * escaped a second time.
     */
    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Ambiguity and context-sensitivity reports are ignored; only syntax errors produce entries.
     */
    @Override
    public void reportAmbiguity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, boolean exact, BitSet ambigAlts, ATNConfigSet configs) {
    }

    @Override
    public void reportAttemptingFullContext(Parser recognizer, DFA dfa, int startIndex, int stopIndex, BitSet conflictingAlts,
            ATNConfigSet configs) {
    }

    @Override
    public void reportContextSensitivity(Parser recognizer, DFA dfa, int startIndex, int stopIndex, int prediction,
            ATNConfigSet configs) {
    }
}
