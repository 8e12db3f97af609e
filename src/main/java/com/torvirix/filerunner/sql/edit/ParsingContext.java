/*
 * Holds what a clause position can see while its columns are resolved: declared SQL objects split
 * into tables and the rest, the declared variables, and a set of select holders that callers add
 * and remove as they go. The getters return the live collections.
 */
package com.torvirix.filerunner.sql.edit;

import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.sql.sqlserver.SelectColumnsHolder;
import com.torvirix.filerunner.sql.transform.declare.DeclareBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParsingContext {
    private final List<SQLObject> declareTables = new ArrayList<>();
    private final List<DeclareBlock> declaredVariables;
    private final Set<SelectColumnsHolder> holders = new HashSet<>();

    private final List<SQLObject> declareObjects = new ArrayList<>();

    /**
     * Objects of type TABLE go to declareTables; all others go to declareObjects, keeping their
     * original order.
     */
    public ParsingContext(List<SQLObject> declareObjects, List<DeclareBlock> declaredVariables) {
        this.declaredVariables = declaredVariables;
        for (SQLObject so : declareObjects) {
            if (so.ofType(SQLObjectType.TABLE)) {
                declareTables.add(so);
            }
            else {
                this.declareObjects.add(so);
            }
        }
    }

    /**
     * For callers that have no declared variables.
     */
    public ParsingContext(List<SQLObject> declareTables) {
        this(declareTables, Collections.EMPTY_LIST);
    }

    public List<SQLObject> getDeclareTables() {
        return declareTables;
    }

    public List<DeclareBlock> getDeclaredVariables() {
        return declaredVariables;
    }

    public void addSelectColumnHolder(SelectColumnsHolder holder) {
        holders.add(holder);
    }

    public void removeSelectColumnHolder(SelectColumnsHolder holder) {
        holders.remove(holder);
    }

    public Set<SelectColumnsHolder> getHolders() {
        return holders;
    }

    public List<SQLObject> getDeclareObjects() {
        return declareObjects;
    }
}
