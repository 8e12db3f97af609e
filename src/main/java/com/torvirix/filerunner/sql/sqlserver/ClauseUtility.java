/*
 * Static helpers that locate clauses of a parsed SQL file by character offset and read source text
 * back out of ANTLR parse trees. Clause trees are nested ClauseHolder and Scope objects, and their
 * ParserRuleContext start and stop indices are compared with a cursor offset. getClauses gathers
 * matching rule contexts from a scope and, optionally, earlier batches. walk visits the clause
 * tree depth first while tracking nesting levels. getExpressionTree rebuilds compact source text
 * from terminal tokens, which ColumnDefinitionVisitor uses for data types and computed
 * expressions.
 */
package com.torvirix.filerunner.sql.sqlserver;

import com.torvirix.filerunner.sql.transform.Batch;
import com.torvirix.filerunner.sql.transform.Clause;
import com.torvirix.filerunner.sql.transform.ClauseHolder;
import com.torvirix.filerunner.sql.transform.SQLFile;
import com.torvirix.filerunner.sql.transform.Scope;
import com.siggemannen.core.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class ClauseUtility
{
    // Return the nearest clause to a position. position -1 means latest.
    public static Clause findNearestStatement(int position, ClauseHolder file){
        Clause nearest = null;

        nearest = findNearest(file, position, -1);

        return nearest;
    }

    /**
     * Scans clauses in list order and keeps the one with the greatest start index that still lies
     * before position, or any start when position is 0 or less. This relies on clauses being
     * stored by ascending start. previousStart is the floor a candidate must exceed, so a nested
     * search only accepts clauses that start after the last one chosen outside it.
     */
    private static Clause findNearest(ClauseHolder ch, int position, int previousStart){
        Clause nearest = null;
        int lastIndex = previousStart;
        boolean found = false;
        for (Clause c : ch.getClauses()){
            if (c == null){continue;}
            ParserRuleContext context = c.getContext();
            if (c instanceof ClauseHolder){
                // A holder is searched first, and if anything inside it qualifies, that inner
                // clause wins over the holder and the loop moves on.
                Clause nested = findNearest((ClauseHolder) c, position, lastIndex);
                if (nested != null){
                    nearest = nested;
                    continue;
                }
                // Otherwise the holder counts only if it has a start token before position (or
                // position is 0 or less) and that start lies past lastIndex.
                if ((position > 0 &&
                    (context == null || context.getStart() == null || context.getStart().getStartIndex() >= position)) ||
                     (context == null || context.getStart() == null || context.getStart().getStartIndex() <= lastIndex)){continue;}
                lastIndex = context.getStart().getStartIndex();
                nearest = c;
                found = true;
            }else{
                // Example: leaves starting at 0, 10 and 20 with position 15 pick 0 and then 10.
                // The clause at 20 fails, and because a match already exists it ends the scan, so
                // the clause at 10 is returned.
                if ((position <= 0 || (context != null && context.getStart() != null &&
                                       context.getStart().getStartIndex() < position)) &&
                    context != null && context.getStart() != null && context.getStart().getStartIndex() > lastIndex){
                    lastIndex = context.getStart().getStartIndex();
                    nearest = c;
                    found = true;
                }else{
                    if (found){
                        break;
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Same as the full overload with includePositionWithin false, so only contexts that end at or
     * before position are used.
     */
    public static List<Tuple<Clause, ParserRuleContext>> getClauses(Scope c, int position, boolean includeParents, Class... clazz){
        return getClauses(c, position, includeParents, false, clazz);
    }

    public static List<Tuple<Clause, ParserRuleContext>> getClauses(Scope scope, int position, boolean includeParents, boolean includePositionWithin, Class... clazz){
        List<Tuple<Clause, ParserRuleContext>> lc = new ArrayList<>();
        List<Scope> scopes = new ArrayList<>();
        scopes.add(scope);
        if (includeParents){
            // With includeParents, the batches preceding the scope's batch are added; that batch
            // is the scope itself if it is a Batch, else its parent. The list is then reversed so
            // the earliest batch comes first and the given scope last.
            Scope p = scope instanceof Batch ? scope : scope.getParent();
            if (p != null && p instanceof Batch){
                Batch b = (Batch) p;
                while ((b = b.getPreviousBatch()) != null){
                    scopes.add(b);
                }
            }
            Collections.reverse(scopes);
        }
        for (Scope s : scopes){
            populateClauses(s, Arrays.asList(clazz), position, lc, includePositionWithin);
        }
        return lc;
    }

    /**
     * Depth first, testing a holder before its children, so results follow document nesting order.
     */
    private static void populateClauses(ClauseHolder c, List<Class> clazzes, int position, List<Tuple<Clause, ParserRuleContext>> lc, boolean includePositionWithin){
        for (Clause clause : c.getClauses()){
            if (clause == null){continue;}
            getClausesFromClause(clazzes, position, lc, clause, includePositionWithin);
            if (clause instanceof ClauseHolder){
                populateClauses((ClauseHolder) clause, clazzes, position, lc, includePositionWithin);
            }
        }
    }

    private static void getClausesFromClause(List<Class> clazzes, int position, List<Tuple<Clause, ParserRuleContext>> lc, Clause clause, boolean includePositionWithin){
        // Clauses without a context are skipped, as are contexts not wholly before position,
        // unless includePositionWithin lets through a context that spans position.
        if (clause.getContext() == null || !(contextBeforeBounds(clause.getContext(), position) || includePositionWithin &&contextWithinBounds(clause.getContext(), position))){return;}
        // An exact context class match adds the context itself and the loop keeps going. ANTLR
        // getRuleContext looks only at immediate children, so index 0 is the first direct child of
        // that class; adding it returns early and skips the remaining classes.
        for (Class clazz : clazzes){
            if (clause.getContext().getClass().equals(clazz)){
                lc.add(Tuple.of(clause, clause.getContext()));
            }
            ParserRuleContext ruleContext = clause.getContext().getRuleContext(clazz, 0);
            // Stop at the first class that has a matching child rule
            if (ruleContext != null){
                lc.add(Tuple.of(clause, ruleContext));
                return;
            }
        }
    }

    /**
     * Both checks need a stop token. Example: a context spanning 5 to 12 is before positions 12
     * and 13 and within for 5 through 12, so position 12 satisfies both.
     */
    public static boolean contextBeforeBounds(ParserRuleContext prc, int position){
        return prc.getStart().getStartIndex() <= position && (prc.getStop() != null && prc.getStop().getStopIndex() <= position);
    }
    public static boolean contextWithinBounds(ParserRuleContext prc, int position){
        return prc.getStart().getStartIndex() <= position && (prc.getStop() != null && prc.getStop().getStopIndex() >= position);
    }

    public static Clause findOuterest(SQLFile file, CaretPosition position){
        Clause outerest = null;
        outerest = findOuterest((ClauseHolder) file, position);
        return outerest;
    }

    /**
     * Descends into the first clause whose span encloses the caret and returns the deepest
     * enclosing clause, or the holder itself when none of its children enclose it. Every clause is
     * expected to carry a context with start and stop tokens.
     */
    private static Clause findOuterest(ClauseHolder ch, CaretPosition position){
        for (Clause c : ch.getClauses()) {
            // The start test is strict: for a span of 10 to 20, caret indices 11 through 20 match,
            // but a caret at 10 sits before the first character and does not.
            if (c.getContext().getStart().getStartIndex() < position.getIndex() &&
                c.getContext().getStop().getStopIndex()   >= position.getIndex()){
                if (c instanceof ClauseHolder){
                    return findOuterest((ClauseHolder) c, position);
                }else{
                    return c;
                }
            }
        }

        return ch;
    }
    /**
     * True once position is at least two past the last character of ctx, or when ctx has no stop
     * token; for example, stop index 7 needs position 9 or more.
     */
    public static boolean matchesParam(ParserRuleContext ctx, int position){
        if (ctx != null && ctx.start.getStartIndex() <= position && (ctx.stop == null || (ctx.stop.getStopIndex() + 1 < position))){
            return true;
        }
        return false;
    }
    /**
     * Looser variant that only requires ctx to start at or before position.
     */
    public static boolean matchesParam2(ParserRuleContext ctx, int position){
        if (ctx != null && ctx.start.getStartIndex() <= position){
            return true;
        }
        return false;
    }

    public static boolean isRulePartOfRule(ParserRuleContext rule, Integer... rules){
        return isRulePartOfRule(rule, Arrays.asList(rules));
    }
    /**
     * Walks up the parent chain starting from rule itself and returns true as soon as a listed
     * rule index is found; a null rule or passing the root gives false.
     */
    public static boolean isRulePartOfRule(ParserRuleContext rule, List<Integer> rules){
        if (rule == null){return false;}
        if (rules.contains(rule.getRuleIndex())){
            return true;
        }
        return isRulePartOfRule(rule.getParent(), rules);
    }

    public static ParserRuleContext getRulePartOfRule(ParserRuleContext rule, Integer... rules){
        return getRulePartOfRule(rule, Arrays.asList(rules));
    }
    /**
     * Returns the nearest such context, rule itself included, or null when none is found up to the
     * root.
     */
    public static ParserRuleContext getRulePartOfRule(ParserRuleContext rule, List<Integer> rules){
        if (rule == null){return rule;}
        if (rules.contains(rule.getRuleIndex())){
            return rule;
        }
        return getRulePartOfRule(rule.getParent(), rules);
    }

    /**
     * Three-argument counterpart of BiFunction, used by walk to receive the clause, its holder and
     * its depth.
     */
    @FunctionalInterface
    public interface TriFunction<A,B,C,R> {

        R apply(A a, B b, C c);
    }
    /**
     * Depth starts at 0. Each Scope is reported one level deeper than its holder, while other
     * clauses get their holder's level, so a top-level scope and its plain children both get 1.
     */
    public static void walk(final ClauseHolder holder, TriFunction<Clause, Clause,Integer,Boolean> walker){
        Stack<Integer> levels = new Stack<>();
        levels.add(0);
        walk(holder, walker, levels);
    }
    private static void walk(final ClauseHolder holder, TriFunction<Clause, Clause,Integer,Boolean> walker, Stack<Integer> levels){
        for (Clause cx : holder.getClauses())
        {
            if (cx instanceof Scope){
                levels.add(levels.peek() + 1);
            }
            // A false result pops any level pushed for this clause and ends only this holder's
            // loop. The caller's loop then continues with the next sibling, and the level stack
            // stays balanced.
            if (!walker.apply(cx, holder, levels.peek())){
                if (cx instanceof Scope){
                    levels.pop();
                }
                return;
            }
            if (cx instanceof ClauseHolder){
                walk((ClauseHolder)cx, walker, levels);
            }
            if (cx instanceof Scope){
                levels.pop();
            }
        }
    }

    /**
     * Joins terminal text taken from the source stream. Starting end at Integer.MAX_VALUE keeps a
     * space from being put before the first token.
     */
    public static StringBuilder getExpressionTree(ParseTree pr)
    {
        StringBuilder sb = new StringBuilder();
        printExpressionTree(pr, sb, Integer.MAX_VALUE);
        return sb;
    }

    private static int printExpressionTree(ParseTree pr, StringBuilder sb, int end)
    {
        if (pr == null) return end;
        for (int i = 0; i < pr.getChildCount(); i++)
        {
            ParseTree pt = pr.getChild(i);

            if (pt instanceof TerminalNode)
            {
                Token t = (Token) pt.getPayload();
                // Tokens with a negative start or stop index have no source span to read and are
                // skipped.
                if (t.getStartIndex() < 0 || t.getStopIndex() < 0){continue;}
                String text = t.getInputStream().getText(new Interval(t.getStartIndex(), t.getStopIndex()));
                // A space goes in only when the source had a gap before this token and the text is
                // not made solely of digits and parentheses. For example, source decimal(10, 2)
                // becomes decimal(10,2), while NOT NULL keeps its space.
                if (t.getStartIndex() > end && text.matches(".*[^0-9()].*")){
                    sb.append(" ");
                }
                sb.append(text);
                end = t.getStopIndex();
            }
            else
            {
                end = printExpressionTree(pt, sb, end);
            }
        }
        return end;
    }

    /**
     * Reads the characters from start to end inclusive out of the stream behind a token or rule
     * context; any other payload gives null.
     */
    public static String getTokenLoad(ParseTree pt,int start, int end){
        Object obj = pt.getPayload();
        CharStream cs = null;
        if (obj instanceof Token){ cs = ((Token)obj).getInputStream(); }
        else if (obj instanceof ParserRuleContext){ cs = ((ParserRuleContext)obj).getStart().getInputStream(); }
        if (cs != null){ return cs.getText(new Interval(start, end)); }
        return null;
    }

}
