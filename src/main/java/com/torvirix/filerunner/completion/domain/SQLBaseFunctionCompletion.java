/*
 * Function-style completion built from a SQLObject: the quoted object name becomes the function
 * name and the object's return type is passed on. The object is copied at construction. Sorting
 * follows the same relevance-then-weight order as BasicSQLCompletion.
 */
package com.torvirix.filerunner.completion.domain;

import javax.swing.Icon;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.FunctionCompletion;

public class SQLBaseFunctionCompletion extends FunctionCompletion implements ISQLCompletion, IWeightedCompletion {

    protected SQLObject object;
    protected final boolean appendSchema;
    private int weight;

    public SQLBaseFunctionCompletion(CompletionProvider provider, SQLObject object, Icon icon, int relevance, boolean appendSchema) {
        // The context is read from the argument, so the passed object must have one; the copy
        // stored below drops it.
        super(provider, object.getContext().getQuotedIdentifier(object.getName()), object.getReturnType());
        // The one-argument copy discards the context, so getObject().getContext() returns null on
        // the stored object.
        this.object = new SQLObject(object);
        this.appendSchema = appendSchema;
        setIcon(icon);
        setRelevance(relevance);
    }

    @Override
    public SQLObject getObject() {
        return object;
    }

    @Override
    public boolean appendSchema() {
        return appendSchema;
    }

    @Override
    public int compareTo(Completion c2) {
        // Same order as BasicSQLCompletion: descending relevance, then descending weight, then the
        // library order; the other completion must implement IWeightedCompletion.
        IWeightedCompletion bs = (IWeightedCompletion) c2;
        int relevanceCompare = Integer.compare(getRelevance(), bs.getRelevance());

        if (relevanceCompare != 0)
            return -relevanceCompare;

        int weight = Integer.compare(getWeight(), bs.getWeight());

        if (weight != 0)
            return -(weight);

        return super.compareTo(c2);
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public void setWeight(int weight) {
        this.weight = weight;
    }
}
