// Stand-in for the outside library NoHeapDB (com.alluretechnology.noheapdb): a named key/value store of byte arrays kept off the Java heap.
package com.alluretechnology.noheapdb;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Each value is copied into a direct (off-heap) buffer. The store holds at most its size in
 * megabytes; a put that would go past it is refused.
 */
public class DataStore {

	public enum Storage {
		IN_MEMORY
	}

	private final long capacity;
	private final Map<String, ByteBuffer> values = new HashMap<>();
	private long used;

	DataStore(int sizeInMB) {
		this.capacity = sizeInMB * 1024L * 1024L;
	}

	/**
	 * The stored bytes of key, or null when there are none.
	 */
	public synchronized byte[] getBytes(String key) {
		ByteBuffer buffer = values.get(key);
		if (buffer == null) {
			return null;
		}
		byte[] data = new byte[buffer.capacity()];
		buffer.get(0, data);
		return data;
	}

	/**
	 * Stores value under key, replacing what was there. False when the store has no room for it.
	 */
	public synchronized boolean putBytes(String key, byte[] value) {
		ByteBuffer old = values.get(key);
		long freed = old == null ? 0 : old.capacity();
		if (used - freed + value.length > capacity) {
			return false;
		}
		ByteBuffer buffer = ByteBuffer.allocateDirect(value.length);
		buffer.put(value);
		values.put(key, buffer);
		used += value.length - freed;
		return true;
	}

	/**
	 * Removes key; true when it was there.
	 */
	public synchronized boolean remove(String key) {
		ByteBuffer old = values.remove(key);
		if (old == null) {
			return false;
		}
		used -= old.capacity();
		return true;
	}
}
