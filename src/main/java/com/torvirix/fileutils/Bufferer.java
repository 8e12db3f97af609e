package com.torvirix.fileutils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A column of one type kept in a file under the given folder. Values are appended and read back
 * by index, also while more are still being appended: a read of a value not yet in the file
 * writes the pending ones first.
 * <p>
 * INT, LONG and DOUBLE values lie at index * width in the file. A STRING's entry in that file is
 * the offset of its record (length and UTF-8 bytes) in a second file, or -1 for null. Both file
 * names contain ".buf", so leftovers can be found and deleted at start-up.
 */
public class Bufferer implements IBuffer {

	public enum BufferType {
		INT(4), LONG(8), DOUBLE(8), STRING(8);

		private final int width;

		BufferType(int width) {
			this.width = width;
		}
	}

	private static final int DEFAULT_BLOCK_SIZE = 8192;
	private static final int CACHED_BLOCKS = 2;
	// Sorted tables read rows in random order, so small blocks are cached, but many of them.
	private static final int SORT_BLOCK_SIZE = 64;
	private static final int SORT_CACHED_BLOCKS = 256;
	private static final int MAX_PENDING_STRING_BYTES = 1 << 20;
	private static final long NULL_STRING = -1L;

	private final BufferType type;
	private final int width;
	private final int blockSize;
	private final File file;
	private final RandomAccessFile entries;
	private final File stringFile;
	private final RandomAccessFile strings;

	private ByteBuffer pending;
	private ByteArrayOutputStream pendingStrings;
	/** Values in all, and values already in the file. */
	private long count;
	private long written;
	private long stringBytes;
	private long writtenStringBytes;
	private boolean sortMode;
	private final byte[] lengthBytes = new byte[4];
	private final Map<Long, ByteBuffer> cache = new LinkedHashMap<Long, ByteBuffer>(16, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, ByteBuffer> eldest) {
			return size() > (sortMode ? SORT_CACHED_BLOCKS : CACHED_BLOCKS);
		}
	};

	public Bufferer(BufferType type, String dir) throws IOException {
		this(type, DEFAULT_BLOCK_SIZE, dir);
	}

	/**
	 * @param blockSize values written at once and read at once when reading in order
	 */
	public Bufferer(BufferType type, long blockSize, String dir) throws IOException {
		this.type = type;
		this.width = type.width;
		this.blockSize = (int) Math.max(1, Math.min(blockSize, 1 << 20));
		File folder = new File(dir);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			throw new IOException("Cannot create folder " + folder.getAbsolutePath());
		}
		file = File.createTempFile("column", ".buf", folder);
		entries = new RandomAccessFile(file, "rw");
		if (type == BufferType.STRING) {
			stringFile = new File(folder, file.getName() + ".str");
			try {
				strings = new RandomAccessFile(stringFile, "rw");
			} catch (IOException e) {
				entries.close();
				file.delete();
				throw e;
			}
		} else {
			stringFile = null;
			strings = null;
		}
	}

	@Override
	public synchronized void writeInt(int value) throws IOException {
		entry(BufferType.INT).putInt(value);
		count++;
	}

	@Override
	public synchronized void writeLong(long value) throws IOException {
		entry(BufferType.LONG).putLong(value);
		count++;
	}

	@Override
	public synchronized void writeDouble(double value) throws IOException {
		entry(BufferType.DOUBLE).putDouble(value);
		count++;
	}

	@Override
	public synchronized void writeString(String value) throws IOException {
		ByteBuffer entry = entry(BufferType.STRING);
		if (value == null) {
			entry.putLong(NULL_STRING);
		} else {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			if (pendingStrings == null) {
				pendingStrings = new ByteArrayOutputStream();
			}
			entry.putLong(stringBytes);
			pendingStrings.write(ByteBuffer.allocate(4).putInt(bytes.length).array());
			pendingStrings.write(bytes);
			stringBytes += 4 + bytes.length;
		}
		count++;
		if (pendingStrings != null && pendingStrings.size() >= MAX_PENDING_STRING_BYTES) {
			flush();
		}
	}

	@Override
	public synchronized int readInt(int index) throws IOException {
		check(BufferType.INT);
		return block(index).getInt(position(index));
	}

	@Override
	public synchronized long readLong(int index) throws IOException {
		check(BufferType.LONG);
		return block(index).getLong(position(index));
	}

	@Override
	public synchronized double readDouble(int index) throws IOException {
		check(BufferType.DOUBLE);
		return block(index).getDouble(position(index));
	}

	@Override
	public synchronized String readString(int index) throws IOException {
		check(BufferType.STRING);
		long offset = block(index).getLong(position(index));
		if (offset == NULL_STRING) {
			return null;
		}
		strings.seek(offset);
		strings.readFully(lengthBytes);
		byte[] bytes = new byte[ByteBuffer.wrap(lengthBytes).getInt()];
		strings.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public synchronized void setToReadMode() throws IOException {
		flush();
		pending = null;
		pendingStrings = null;
	}

	@Override
	public synchronized void setSortMode(boolean sortMode) {
		if (this.sortMode != sortMode) {
			this.sortMode = sortMode;
			cache.clear();
		}
	}

	@Override
	public synchronized void close() throws IOException {
		cache.clear();
		pending = null;
		pendingStrings = null;
		try {
			entries.close();
			if (strings != null) {
				strings.close();
			}
		} finally {
			file.delete();
			if (stringFile != null) {
				stringFile.delete();
			}
		}
	}

	/**
	 * The write buffer with room for one more value, written to the file first if it is full.
	 */
	private ByteBuffer entry(BufferType expected) throws IOException {
		check(expected);
		if (pending == null) {
			pending = ByteBuffer.allocate(blockSize * width);
		} else if (!pending.hasRemaining()) {
			flush();
		}
		return pending;
	}

	private void check(BufferType expected) {
		if (type != expected) {
			throw new IllegalStateException("This buffer holds " + type + ", not " + expected);
		}
	}

	private void flush() throws IOException {
		if (pendingStrings != null && pendingStrings.size() > 0) {
			strings.seek(writtenStringBytes);
			strings.write(pendingStrings.toByteArray());
			writtenStringBytes = stringBytes;
			pendingStrings.reset();
		}
		if (pending != null && pending.position() > 0) {
			entries.seek(written * width);
			entries.write(pending.array(), 0, pending.position());
			pending.clear();
		}
		written = count;
	}

	private int currentBlockSize() {
		return sortMode ? SORT_BLOCK_SIZE : blockSize;
	}

	private int position(int index) {
		return (index % currentBlockSize()) * width;
	}

	/**
	 * The cached block holding index, read from the file if needed.
	 */
	private ByteBuffer block(int index) throws IOException {
		if (index < 0 || index >= count) {
			throw new IOException("No value at " + index + ", the buffer holds " + count);
		}
		if (index >= written) {
			flush();
		}
		int size = currentBlockSize();
		long blockNo = index / size;
		ByteBuffer block = cache.get(blockNo);
		if (block == null || block.capacity() <= position(index)) {
			long from = blockNo * size;
			byte[] bytes = new byte[(int) Math.min(size, written - from) * width];
			entries.seek(from * width);
			entries.readFully(bytes);
			block = ByteBuffer.wrap(bytes);
			cache.put(blockNo, block);
		}
		return block;
	}
}
