/*
 * Completion with a secondary integer weight and writable relevance; the compareTo methods in this
 * package cast to it.
 */
package com.torvirix.filerunner.completion.domain;

import org.fife.ui.autocomplete.Completion;

public interface IWeightedCompletion extends Completion {
    int getWeight();
    void setWeight(int weight);
    void setRelevance(int relevance);
}
