/*
 * Receives problems found while resolving tables, columns, variables and objects in SQL. Only the
 * five unresolved-item callbacks must be implemented; the rest default to no-ops, and
 * acceptErrorMessage maps a parse-tree node to a token or a context before calling an
 * acceptMessage overload.
 */
package com.torvirix.filerunner.sql.edit;

import com.torvirix.filerunner.sql.CancellableCallback;
import com.torvirix.filerunner.sql.transform.dml.SelectColumn;
import com.torvirix.filerunner.sql.transform.select.source.Source;

import java.util.Optional;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

public interface ISQLColumnTableListener
{
    void acceptUnresolvedTableAlias(SelectColumn columnSource, String alias);

    void acceptUnresolvedTableAlias(ParserRuleContext tableSource, String alias);

    void acceptUnresolvedColumn(SelectColumn column);

    void acceptUnresolvedColumn(ParserRuleContext column);

    void acceptUnresolvedTableSource(Source source);

    /**
     * No callback unless an implementer supplies one.
     */
    default Optional<CancellableCallback> getCallbackForContext()
    {
        return Optional.empty();
    }

    default void acceptUnresolvedVariable(ParserRuleContext context)
    {

    }

    default void acceptUnresolvedObject(ParserRuleContext objectContext, String object)
    {

    }

    default void acceptErrorMessage(ParserRuleContext tableSource, String message)
    {

    }

    /**
     * Picks the reporting point in this order: the node's own token payload; a rule context's
     * start token; the rule context itself when its start is null; then the pivot's start token. A
     * null node with a null pivot reports nothing.
     */
    default void acceptErrorMessage(ParseTree messagePoint, ParserRuleContext pivot, String message, boolean duplicate)
    {
        Token t = null;
        if (messagePoint != null)
        {
            Object obj = messagePoint.getPayload();
            if (obj instanceof Token)
            {
                t = (Token) obj;
            } else if (obj instanceof ParserRuleContext)
            {
                ParserRuleContext parobj = (ParserRuleContext) obj;
                Token start = parobj.start;
                if (start == null)
                {
                    acceptMessage(parobj, message, duplicate);
                    return;
                } else
                {
                    t = start;
                }
            }
        }
        if (t == null && pivot != null)
        {
            t = pivot.start;
        }
        if (t != null)
        {
            acceptMessage(t, message, duplicate);
        }
    }

    /**
     * Both acceptMessage overloads do nothing by default, so messages are dropped unless
     * overridden.
     */
    default void acceptMessage(ParserRuleContext messagePoint, String message, boolean duplicate)
    {
    }

    default void acceptMessage(Token messagePoint, String message, boolean duplicate)
    {
    }

}
