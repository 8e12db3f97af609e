// Stand-in for the outside library com.siggemannen.functional (throwing helpers): sneaky rethrow of checked exceptions.
package com.siggemannen.functional.throwing;

public final class Throwing {

	private Throwing() {
	}

	/**
	 * Rethrows t unchanged without the compiler asking to declare it.
	 */
	@SuppressWarnings("unchecked")
	public static <E extends Throwable> void sneakyThrow(Throwable t) throws E {
		throw (E) t;
	}
}
