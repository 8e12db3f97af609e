// Stand-in for the outside library com.siggemannen.functional (throwing helpers): a Supplier (and Callable) whose body may throw.
package com.siggemannen.functional.throwing;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

@FunctionalInterface
public interface ThrowingSupplier<T> extends Supplier<T>, Callable<T> {

	T get0() throws Throwable;

	/**
	 * Calls get0; anything it throws passes on unchanged, checked or not.
	 */
	@Override
	default T get() {
		try {
			return get0();
		} catch (Throwable e) {
			Throwing.sneakyThrow(e);
			return null;
		}
	}

	@Override
	default T call() throws Exception {
		return get();
	}
}
