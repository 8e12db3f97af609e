// Stand-in for the outside library com.siggemannen.binding: a property holding a list of the bean.
package com.siggemannen.binding;

import java.util.List;

public interface IListProperty<E> extends IProperty<List<E>> {

	/**
	 * Replaces the contents of the live list with values.
	 */
	void clearAndSetNew(List<E> values);
}
