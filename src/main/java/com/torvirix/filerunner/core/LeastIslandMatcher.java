package com.torvirix.filerunner.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Finds fragment ranges covering a pattern with a minimum number of maximal matched runs.
 *
 * Cost model:
 * - Start a new fragment: cost 1.
 * - Continue an existing fragment (adjacent index): cost 0.
 * - Optional initial skip: free (does not count as a fragment start).
 *
 * Constraints:
 * - Full pattern must be covered with matching characters in string order.
 * - Case-insensitive comparison.
 */
public class LeastIslandMatcher {
	/**
	 * Marks unreachable states. It is far above any real fragment count, which can never exceed
	 * the pattern length.
	 */
	static final int INF = 1_000_000;

	/**
	 * Returns fragment ranges [start, endExclusive) over the matched indices.
	 */
	public static List<int[]> match(String string, String pattern) {
		final int n = string.length();
		final int m = pattern.length();
		string = lowerEach(string);
		pattern = lowerEach(pattern);

		// prev[i] is the fewest fragments that cover the pattern up to the current character, with
		// that character matched at string index i.
		int[] prev = new int[n];
		int[] curr = new int[n];
		// parent pointers for reconstruction (pattern index -> string index)
		int[][] parent = new int[m][n];
		// whether pos transitioned from pos-1 (contiguous)
		boolean[][] cont = new boolean[m][n];

		Arrays.fill(prev, INF);

		for (int i = 0; i < n; i++) {
			if (m > 0 && string.charAt(i) == pattern.charAt(0)) {
				prev[i] = 1; // start a new fragment at first char
				parent[0][i] = -1;
			}
		}

		for (int j = 1; j < m; j++) {
			Arrays.fill(curr, INF);
			int bestSoFar = INF;
			int bestIndex = -1;

			for (int i = 0; i < n; i++) {
				// bestSoFar is the cheapest state ending at i-2 or earlier. i-1 is left out
				// because a step from there is the contiguous case below.
				if (i - 2 >= 0 && prev[i - 2] < bestSoFar) {
					bestSoFar = prev[i - 2];
					bestIndex = i - 2;
				}
				if (string.charAt(i) != pattern.charAt(j)) {
					continue;
				}

				// Continue contiguous fragment: Cost of prev[i-1] + 0
				if (i > 0 && prev[i - 1] < curr[i]) {
					curr[i] = prev[i - 1];
					parent[j][i] = i - 1;
					cont[j][i] = true;
				}

				// Start new fragment: Cost of bestSoFar + 1
				if (bestSoFar < INF && bestSoFar + 1 < curr[i]) {
					curr[i] = bestSoFar + 1;
					parent[j][i] = bestIndex;
					cont[j][i] = false;
				}
			}

			// swap rows
			int[] tmp = prev;
			prev = curr;
			curr = tmp;
		}

		// On ties the leftmost end wins.
		int end = -1;
		int best = INF;
		for (int i = 0; i < n; i++) {
			if (prev[i] < best) {
				best = prev[i];
				end = i;
			}
		}
		// No full match gives an empty list.
		if (end == -1) {
			return new ArrayList<>();
		}

		boolean[] mark = new boolean[n];

		// Walks back from end, one string index per pattern character. A parent of -1 marks the
		// first pattern character.
		for (int i = end, j = m - 1; j >= 0; j--) {
			mark[i] = true;
			if (parent[j][i] == -1) {
				break;
			}
			i = cont[j][i] ? i - 1 : parent[j][i];
		}

		List<int[]> ranges = new ArrayList<>();
		// Collapses marked indices into runs. For example, marks at 0, 1 and 5 give [0, 2] and [5,
		// 6].
		for (int i = 0; i < n; ) {
			if (!mark[i]) {
				i++;
				continue;
			}
			int start = i;
			while (i < n && mark[i]) {
				i++;
			}
			ranges.add(new int[]{start, i});
		}

		return ranges;
	}

	private static String lowerEach(String s) {
		char[] c = s.toCharArray();
		for (int k = 0; k < c.length; k++) {
			c[k] = Character.toLowerCase(c[k]);
		}
		return new String(c);
	}

	public static void main(String[] args) {
		System.out.println(match("RamosSportshopenProd", "sopp").stream()
				.map(r -> Arrays.toString(r))
				.collect(Collectors.toList()));
	}
}
