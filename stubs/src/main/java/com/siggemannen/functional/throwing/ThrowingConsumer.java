// Stand-in for the outside library com.siggemannen.functional (throwing helpers): a Consumer whose body may throw.
package com.siggemannen.functional.throwing;

import java.util.function.Consumer;

@FunctionalInterface
public interface ThrowingConsumer<T> extends Consumer<T> {

	void accept0(T t) throws Throwable;

	/**
	 * Calls accept0; anything it throws passes on unchanged, checked or not.
	 */
	@Override
	default void accept(T t) {
		try {
			accept0(t);
		} catch (Throwable e) {
			Throwing.sneakyThrow(e);
		}
	}
}
