package com.torvirix.filerunner.core;

import java.time.LocalDateTime;

/**
 * A stored value with the time it was stored and its row id. An id of 0 means it has not been
 * stored yet; the storer sets the id after inserting it.
 */
public class StoreItem<T> {

	private T item;
	private final LocalDateTime time;
	private int id;

	public StoreItem(T item) {
		this(item, LocalDateTime.now(), 0);
	}

	public StoreItem(T item, int id) {
		this(item, LocalDateTime.now(), id);
	}

	public StoreItem(T item, LocalDateTime time) {
		this(item, time, 0);
	}

	public StoreItem(T item, LocalDateTime time, int id) {
		this.item = item;
		this.time = time;
		this.id = id;
	}

	public T getItem() {
		return item;
	}

	public LocalDateTime getTime() {
		return time;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Replaces the value in place and returns this item, so its id still points at the stored
	 * row.
	 */
	public StoreItem<T> updateItem(T item) {
		this.item = item;
		return this;
	}
}
