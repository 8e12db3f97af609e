// Stand-in for the outside library com.siggemannen.core (storage): a sink that receives rows and is flushed at the end.
package com.siggemannen.core.storage;

public interface IStorer {

	IResult flush() throws Exception;

	void add(Object[] row) throws Exception;
}
