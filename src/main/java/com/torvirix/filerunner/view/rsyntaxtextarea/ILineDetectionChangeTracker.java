/*
 * Maps a (line, position) pair in text before an edit to its place afterwards.
 */
package com.torvirix.filerunner.view.rsyntaxtextarea;

import com.siggemannen.core.Tuple;

public interface ILineDetectionChangeTracker {

	public Tuple<Integer, Integer> getPositionAfterChange(char[] before, char[] after,
			Tuple<Integer, Integer> lineAndLinePosition);
}
