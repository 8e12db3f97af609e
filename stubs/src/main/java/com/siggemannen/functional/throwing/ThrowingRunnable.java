// Stand-in for the outside library com.siggemannen.functional (throwing helpers): a Runnable whose body may throw.
package com.siggemannen.functional.throwing;

@FunctionalInterface
public interface ThrowingRunnable extends Runnable {

	void run0() throws Throwable;

	/**
	 * Runs run0; anything it throws passes on unchanged, checked or not.
	 */
	@Override
	default void run() {
		try {
			run0();
		} catch (Throwable t) {
			Throwing.sneakyThrow(t);
		}
	}
}
