// Stand-in for the outside library com.siggemannen.binding: a bean with the single property "value".
package com.siggemannen.binding;

import java.util.function.Consumer;

public class ValueHolder<T> implements Consumer<T> {

	private T value;

	public ValueHolder() {
	}

	public ValueHolder(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	@Override
	public void accept(T value) {
		setValue(value);
	}
}
