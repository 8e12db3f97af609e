// Stand-in for the outside library com.siggemannen.functional (throwing helpers): a Function whose body may throw.
package com.siggemannen.functional.throwing;

import java.util.function.Function;

@FunctionalInterface
public interface ThrowingFunction<T, R> extends Function<T, R> {

	R apply0(T t) throws Throwable;

	/**
	 * Calls apply0; anything it throws passes on unchanged, checked or not.
	 */
	@Override
	default R apply(T t) {
		try {
			return apply0(t);
		} catch (Throwable e) {
			Throwing.sneakyThrow(e);
			return null;
		}
	}
}
