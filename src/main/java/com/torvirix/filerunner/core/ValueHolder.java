package com.torvirix.filerunner.core;

import com.siggemannen.functional.throwing.ThrowingConsumer;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Carries one value out of a lambda or a background task. accept is setValue, so subclasses that
 * override setValue also see values handed in as a consumer.
 */
public class ValueHolder<T> implements Consumer<T>, ThrowingConsumer<T> {

	private volatile T value;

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

	public Optional<T> getOptionalValue() {
		return Optional.ofNullable(value);
	}

	/**
	 * Stores value unless it equals the current one, and tells whether it was stored.
	 */
	public synchronized boolean compareAndSet(T value) {
		if (Objects.equals(this.value, value)) {
			return false;
		}
		setValue(value);
		return true;
	}

	@Override
	public void accept(T value) {
		setValue(value);
	}

	@Override
	public void accept0(T value) {
		setValue(value);
	}
}
