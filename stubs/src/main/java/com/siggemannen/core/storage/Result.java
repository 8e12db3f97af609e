// Stand-in for the outside library com.siggemannen.core (storage): the plain outcome of a finished store run.
package com.siggemannen.core.storage;

public class Result implements IResult {

	public Result() {
	}
}
