/*
 * Maps result-set column names to column indices, so a caller can find a column by name near an
 * expected position and optionally limit it to certain value types. The constructor reads every
 * column of the GraphResult's table once. For each index it stores the lookup key with the
 * original name and the value type, and for each key it stores the set of indices that share it,
 * so duplicate names collect under one key. resolveColumn only reads these maps. When not
 * case-sensitive, keys are lower-cased both here and at lookup.
 */
package com.torvirix.filerunner.view.results.graph;

import com.torvirix.filerunner.view.results.IResultSetTable;
import com.siggemannen.core.ListUtils;
import com.siggemannen.core.Tuple;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class ResultColumnMapper {

	private final Map<Integer, Tuple<String, String>> indexToNameMapping = new HashMap<>();
	private final Map<String, Set<Integer>> nameToIndicesMapping = new HashMap<>();
	private final Map<Integer, GraphHandler.VALUE_TYPE> indexToTypeMapping = new HashMap<>();
	private final boolean caseSensitive;
	private final GraphResult result;

	public ResultColumnMapper(GraphResult gr, boolean caseSensitive) {
		this.result = gr;
		IResultSetTable result = gr.getResultSet();
		this.caseSensitive = caseSensitive;

		for (int i = 0; i < result.getColumnCount(); ++i) {
			String name = caseSensitive ? result.getColumnName(i) : result.getColumnName(i).toLowerCase();
			indexToNameMapping.put(i, Tuple.of(name, result.getColumnName(i)));
			Set<Integer> set = nameToIndicesMapping.computeIfAbsent(name, s -> new HashSet<>());
			set.add(i);
			indexToTypeMapping.put(i, GraphHandler.VALUE_TYPE.getFromType(result.getFieldType(i)));
		}
	}

	/**
	 * Among the columns with this name, and with one of the given types if any are passed, returns
	 * the one whose index is closest to index, together with its original-case name. Example: if
	 * the name sits at indices 1 and 5 and index is 4, the distances are 3 and 1, so 5 wins. An
	 * exact index match returns at once. On a tie the first one met in the set's iteration wins,
	 * because the test is strictly less. Returns empty when the name is unknown or no column
	 * passes the type filter.
	 */
	public Optional<Tuple<Integer, String>> resolveColumn(String name, int index, GraphHandler.VALUE_TYPE... types) {
		Set<Integer> potentials = nameToIndicesMapping.get(caseSensitive ? name : name.toLowerCase());

		if (potentials == null)
			return Optional.empty();

		int diff = Integer.MAX_VALUE;
		int bestMatch = -1;
		for (Integer potential : potentials) {
			// An empty types array means that any type is accepted.
			if (types.length > 0 && !ListUtils.in(indexToTypeMapping.get(potential), types))
				continue;

			int abs = Math.abs(potential - index);
			if (abs < diff) {
				if (abs == 0) {
					return Optional.of(Tuple.of(potential, indexToNameMapping.get(potential).second()));
				}

				bestMatch = potential;
				diff = abs;
			}
		}

		if (bestMatch >= 0)
			return Optional.of(Tuple.of(bestMatch, indexToNameMapping.get(bestMatch).second()));
		else
			return Optional.empty();
	}

	public GraphResult getResult() {
		return result;
	}
}
