/*
 * Collects numbers one at a time, keeping a running sum, minimum and maximum as they arrive, and
 * sorts the stored list only when a percentile is requested. Nulls are stored and counted but add
 * nothing to the sum, min or max. Each accept clears the sorted flag, so the next percentile call
 * sorts again.
 */
package com.torvirix.filerunner.view.results;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public class MathBuilder implements Consumer<Number> {

	private final List<Number> numbers = new ArrayList<>();
	private double sum = 0;
	private Double min, max;
	private boolean sorted = false;

	@Override
	public void accept(Number t) {
		numbers.add(t);
		sorted = false;
		if (t != null) {
			sum += t.doubleValue();
			if (min == null || t.doubleValue() < min) {
				min = t.doubleValue();
			}
			if (max == null || t.doubleValue() > max) {
				max = t.doubleValue();
			}
		}
	}

	public void reset() {
		sum = 0;
		numbers.clear();
		min = null;
		max = null;
		sorted = false;
	}

	public void accept(Collection<Number> numbers) {
		for (Number n : numbers) {
			accept(n);
		}
	}

	public double sum() {
		return sum;
	}

	public double average() {
		if (numbers.size() == 0) {
			return 0;
		}
		// Nulls count in the divisor but add nothing, so accepting 2 and null gives an average of
		// 1.0.
		return sum / numbers.size();
	}

	public Double max() {
		return max;
	}

	public Double min() {
		return min;
	}

	public int count() {
		return numbers.size();
	}

	public double percentile(double percentile) {
		if (!sorted) {
			numbers.sort((a, b) -> Double.compare(valueOf(a), valueOf(b)));
			sorted = true;
		}
		if (numbers.size() == 0) {
			return 0;
		}
		// Picks the nearest rank by rounding: with 5 numbers, the 50th percentile is index
		// round(0.5 * 4) = 2, and the 90th is round(3.6) = 4.
		return valueOf(numbers.get((int) Math.round(percentile / 100.0 * (numbers.size() - 1))));
	}

	private static double valueOf(Number n) {
		// A null weighs as zero, matching how it enters the average.
		return n == null ? 0 : n.doubleValue();
	}
}
