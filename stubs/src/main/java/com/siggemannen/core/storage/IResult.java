// Stand-in for the outside library com.siggemannen.core (storage): the outcome of a store run.
package com.siggemannen.core.storage;

public interface IResult {
}
