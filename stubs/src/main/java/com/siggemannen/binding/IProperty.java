// Stand-in for the outside library com.siggemannen.binding: a property of the bean an AModel edits.
package com.siggemannen.binding;

public interface IProperty<T> {

	/**
	 * Null while the path cannot be resolved (no object yet, or a null step such as "current").
	 */
	T getValue();

	/**
	 * Writes into the live bean and updates every bound component; ignored for computed properties
	 * and while the path cannot be resolved.
	 */
	void setValue(T value);

	/**
	 * Runs on every change of the value, by code or by a bound component, and on every setObject.
	 */
	void addListener(ChangeListener listener);
}
