/*
 * Holder of replacement text, a list of replacement-point pairs and a flag for preferring a
 * parameter, all in final fields. Shorter constructors default to no points and a false flag. The
 * single-pair forms wrap one pair in a fixed-size list.
 */
package com.torvirix.filerunner.completion.domain;

import com.siggemannen.core.Tuple;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ParamReplacement {
    private final String text;
    /**
     * Stored as given, not copied. The Collections.emptyList and Arrays.asList lists made by the
     * constructors reject add and remove.
     */
    private final List<Tuple<Integer, Integer>> replacementPoints;
    private final boolean preferToParameter;

    public ParamReplacement(String text) {
        this(text, Collections.emptyList());
    }

    public ParamReplacement(String text, List<Tuple<Integer, Integer>> replacementPoints) {
        this(text, replacementPoints, false);
    }

    public ParamReplacement(String text, List<Tuple<Integer, Integer>> replacementPoints, boolean preferToParameter) {
        this.text = text;
        this.replacementPoints = replacementPoints;
        this.preferToParameter = preferToParameter;
    }

    public ParamReplacement(String text, Integer replacementPointFrom, Integer replacementPointTo) {
        this(text, Arrays.asList(Tuple.of(replacementPointFrom, replacementPointTo)));
    }

    public ParamReplacement(String text, Integer replacementPointFrom, Integer replacementPointTo, boolean preferToParameter) {
        this(text, Arrays.asList(Tuple.of(replacementPointFrom, replacementPointTo)), preferToParameter);
    }

    public String getText() {
        return text;
    }

    public List<Tuple<Integer, Integer>> getReplacementPoints() {
        return replacementPoints;
    }

    public boolean isPreferToParameter() {
        return preferToParameter;
    }
}
