/*
 * Autocomplete entry that sorts by descending relevance, then by descending weight, and only then
 * by the library's default comparison. The constructors chain, so the icon, descriptions and
 * relevance are each set after the base replacement text.
 */
package com.torvirix.filerunner.completion.domain;

import javax.swing.Icon;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;

public class BasicSQLCompletion extends BasicCompletion implements IWeightedCompletion {
    /**
     * Secondary ranking key. It is zero until setWeight is called and is compared only when
     * relevances tie.
     */
    private int weight;

    public BasicSQLCompletion(CompletionProvider provider, String replacementText) {
        super(provider, replacementText);
    }

    public BasicSQLCompletion(CompletionProvider provider, String replacementText, Icon icon) {
        super(provider, replacementText);
        setIcon(icon);
    }

    public BasicSQLCompletion(CompletionProvider provider, String replacementText, Icon icon, String shortDesc, String summary) {
        this(provider, replacementText, icon);
        setShortDescription(shortDesc);
        setSummary(summary);
    }

    public BasicSQLCompletion(CompletionProvider provider, String replacementText, Icon icon, String shortDesc, String summary, int relevance) {
        this(provider, replacementText, icon);
        setShortDescription(shortDesc);
        setSummary(summary);
        setRelevance(relevance);
    }

    @Override
    public int getWeight() {
        return weight;
    }

    @Override
    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public int compareTo(Completion c2) {
        // Every completion compared with this one must implement IWeightedCompletion, or this cast
        // throws ClassCastException.
        IWeightedCompletion bs = (IWeightedCompletion) c2;
        int relevanceCompare = Integer.compare(getRelevance(), bs.getRelevance());

        // Negated so larger values sort first: relevance 5 against 3 compares as 1, and returning
        // -1 places this entry ahead.
        if (relevanceCompare != 0)
            return -relevanceCompare;

        int weight = Integer.compare(getWeight(), bs.getWeight());

        if (weight != 0)
            return -(weight);

        return super.compareTo(c2);
    }
}
