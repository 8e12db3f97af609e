/*
 * Works out where a caret line moves after an edit, by diffing the old and new text line by line.
 * Both char arrays are cut into line segments that point into the original array without copying,
 * and Myers diff from java-diff-utils compares them. Deltas wholly above the line shift it by
 * their net line count. A delta that covers the line is re-diffed on strings to find the row that
 * holds that line's old text. The column is passed through unchanged.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import com.github.difflib.DiffUtils;
import com.github.difflib.algorithm.myers.MyersDiff;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.ChangeDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeleteDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.InsertDelta;
import com.github.difflib.patch.Patch;
import com.github.difflib.text.DiffRow;
import com.github.difflib.text.DiffRowGenerator;
import com.siggemannen.core.Tuple;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultLineDetectionChangeTracker implements ILineDetectionChangeTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultLineDetectionChangeTracker.class);

    /**
     * Returns the (line, column) pair with only the line adjusted. It returns the input itself
     * when the texts have no line differences, and null if diffing throws.
     */
    @Override
    public Tuple<Integer, Integer> getPositionAfterChange(char[] before, char[] after,
            Tuple<Integer, Integer> currentLineAndPosition) {
        if (before == null) {
            throw new IllegalArgumentException("Before cannot be null");
        }
        if (after == null) {
            throw new IllegalArgumentException("After cannot be null");
        }
        if (currentLineAndPosition == null) {
            throw new IllegalArgumentException("lineAndLinePosition cannot be null");
        }

        List<SegmentedChars> beforeList = getSegmentedChars(before);
        List<SegmentedChars> afterList = getSegmentedChars(after);
        try {
            // Segments compare by content through SegmentedChars.equals, so lines that are the
            // same but sit at different offsets still match.
            Patch<SegmentedChars> results = DiffUtils.diff(beforeList, afterList, new MyersDiff<SegmentedChars>(), null);
            int line = currentLineAndPosition.first();

            if (results.getDeltas().size() == 0) {
                return currentLineAndPosition;
            }

            int lineDelta = 0;
            int colDelta = 0;

            for (AbstractDelta<SegmentedChars> delta : results.getDeltas()) {
                Chunk<SegmentedChars> source = delta.getSource();
                Chunk<SegmentedChars> target = delta.getTarget();

                // Deltas come sorted by source position, so once one starts past the line, none of
                // the later ones can affect it either.
                if (source.getPosition() > line) { // delta starts below the line, so it cannot move it
                    break;
                } else if (source.getPosition() + source.size() - 1 < line) {
                    lineDelta += (target.size() - source.size());
                } else {
                    // the delta covers the line, find where it ends up inside the delta
                    Patch<String> p = new Patch<>();
                    // The string chunks are rebased to position 0, so rows from the generator are
                    // counted relative to the start of the delta.
                    Chunk<String> sSource = toStringChunk(source);
                    Chunk<String> sTarget = toStringChunk(target);
                    AbstractDelta<String> newDelta = null;
                    switch (delta.getType()) {
                        case CHANGE:
                            newDelta = new ChangeDelta<>(sSource, sTarget);
                            break;
                        case DELETE:
                            newDelta = new DeleteDelta<>(sSource, sTarget);
                            break;
                        case INSERT:
                            newDelta = new InsertDelta<>(sSource, sTarget);
                            break;
                        default:
                            break;
                    }
                    p.addDelta(newDelta);
                    // The line's old text is taken by its offset inside the delta, because the
                    // diff rows only cover that delta.
                    String lineToFind = sSource.getLines().get(line - source.getPosition());
                    // With merged inline diffs, each row's old line holds the old and new text
                    // wrapped in editOldInline and editNewInline spans. reportLinesUnchanged keeps
                    // the raw text in rows that did not change.
                    List<DiffRow> diffRows = DiffRowGenerator
                            .create()
                            .showInlineDiffs(true)
                            .mergeOriginalRevised(true)
                            .reportLinesUnchanged(true)
                            .ignoreWhiteSpaces(false)
                            .build()
                            .generateDiffRows(sSource.getLines(), p);
                    // Gives the row index inside the delta where the old line ended up, or -1 if
                    // no row matches.
                    int i = findDiffRowWithOldLine(diffRows, lineToFind);
                    if (i >= target.size()) { // then row was got via removals
                        i = target.size() - (i + 1);
                    }
                    // Adds the move within the delta. For example, a line that was third in the
                    // delta (offset 2) and is found in row 0 adds -2.
                    lineDelta += i - (line - source.getPosition());
                }
            }
            return new Tuple<>(currentLineAndPosition.first() + lineDelta, currentLineAndPosition.second());
        } catch (Exception e) {
            LOGGER.error("Diffing failed due to", e);
            return null;
        }
    }

    /**
     * Matches a row either on its raw old line, or on that line rebuilt from the merged markup by
     * keeping the old inline text and dropping the new inline text. It returns the first match, so
     * identical lines resolve to the earliest row.
     */
    private int findDiffRowWithOldLine(List<DiffRow> rows, String oldLine) {
        for (int i = 0; i < rows.size(); i++) {
            DiffRow diff = rows.get(i);
            if (oldLine.equals(diff.getOldLine())) { return i; }
            String strippedDiff = diff.getOldLine().replaceAll("<span class=\"editOldInline\">(?<capture1>.*?)</span>", "${capture1}")
                    .replaceAll("<span class=\"editNewInline\">.*?</span>", "");
            if (strippedDiff.equals(oldLine)) { return i; }
        }
        return -1;
    }

    /**
     * Copies segment contents into strings, because the row generator works on String lines.
     */
    private static Chunk<String> toStringChunk(Chunk<SegmentedChars> source) {
        return new Chunk<>(0, source.getLines().stream().map(l -> l.convertToString()).collect(Collectors.toList()));
    }

    /**
     * Splits on '\n' only. A "\r\n" pair is treated as one break, while a bare '\r' does not
     * split. Example: "ab\r\ncd" gives the segments [0,1] "ab" and [4,5] "cd". Text that ends in a
     * newline gets no trailing empty segment.
     */
    private List<SegmentedChars> getSegmentedChars(char[] s) {
        List<SegmentedChars> l = new ArrayList<>();
        int prevStart = 0;
        boolean prevWasR = false;
        // Steps by whole code points, so surrogate pairs are read as single characters.
        for (int i = 0; i < s.length; i += Character.charCount(Character.codePointAt(s, i, s.length))) {
            int codepoint = Character.codePointAt(s, i, s.length);
            if (codepoint == '\r') {
                prevWasR = true;
            } else if (codepoint == '\n') {
                // The end index is inclusive, so an empty line such as a leading "\n" gives the
                // segment (0,-1), which reads as "".
                l.add(new SegmentedChars(s, prevStart, prevWasR ? i - 2 : i - 1));
                prevStart = i + Character.charCount(codepoint);
                prevWasR = false;
            } else {
                prevWasR = false;
            }
        }
        // Adds the final line when it has no terminator. Empty input therefore gives an empty
        // list.
        if (prevStart < s.length) {
            l.add(new SegmentedChars(s, prevStart, s.length - 1));
        }
        return l;
    }

    /**
     * A view of the inclusive range begin..end of a shared char array, where end < begin means an
     * empty line.
     */
    class SegmentedChars {
        private final char[] array;
        private final int begin;
        private final int end;

        SegmentedChars(char[] array, int begin, int end) {
            this.array = array;
            this.begin = begin;
            this.end = end;
        }

        public String convertToString() {
            return end < begin ? "" : new String(array, begin, end - begin + 1);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + Arrays.hashCode(array);
            return result;
        }

        @Override
        public String toString() {
            if (end < begin) {
                return "SegmentedChars[]";
            }
            return new StringBuilder("SegmentedChars[").append(convertToString()).append("]").toString();
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) { return true; }
            if (obj == null) { return false; }
            if (!(obj instanceof DefaultLineDetectionChangeTracker.SegmentedChars)) { return false; }
            DefaultLineDetectionChangeTracker.SegmentedChars other = (DefaultLineDetectionChangeTracker.SegmentedChars) obj;
            // Checking lengths first makes the character loop below stay inside both ranges.
            if (end - begin != other.end - other.begin) {
                return false;
            }
            // Two empty segments are equal wherever they sit.
            if (end < begin && other.end < other.begin) {
                return true;
            }
            for (int i = 0; i <= end - begin; i++) {
                if (array[i + begin] != other.array[i + other.begin]) { return false; }
            }
            return true;
        }

    }
}
