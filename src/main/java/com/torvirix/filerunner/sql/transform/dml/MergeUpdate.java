/*
 * Models the UPDATE action of a MERGE branch: it keeps the SET token and wraps each update element
 * as a Set.
 */
package com.torvirix.filerunner.sql.transform.dml;

import com.torvirix.filerunner.sql.transform.expression.BaseExpression;
import com.torvirix.filerunner.sql.transform.set.Set;
import com.siggemannen.sql.antler.TSqlParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

public class MergeUpdate extends BaseExpression {


    private final TerminalNode set;
    private final List<Set> setExpressions = new ArrayList<>();


    /**
     * update_element_merge must be non-null; one Set is added per element, in order.
     */
    public MergeUpdate(ParseTree update, TerminalNode set, List<TSqlParser.Update_elemContext> update_element_merge) {
        super(update);
        this.set = set;
        for (var u : update_element_merge) {
            setExpressions.add(new Set(u));
        }
    }

    public List<Set> getSetExpressions() {
        return setExpressions;
    }

    public TerminalNode getSet() {
        return set;
    }
}
