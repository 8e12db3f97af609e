// Stand-in for the outside library com.siggemannen.binding: the listener type of the binding framework.
package com.siggemannen.binding;

@FunctionalInterface
public interface ChangeListener {

	void changed();
}
