/*
 * Packs a column id, a length and eight flag bits into one int and unpacks them. Bits 16 to 31
 * hold the column id, bits 8 to 15 the length and bits 0 to 7 the flags. Encoding rejects any
 * field that does not fit its mask, and the read methods shift and mask the same ranges back out.
 */
package com.torvirix.filerunner.sql.sqlserver;

public class FlagsEncoder {
	private static final int FLAGS_SHIFT  = 0;
	private static final int LENGTH_SHIFT = 8;
	private static final int COLUMN_SHIFT = 16;

	private static final int FLAGS_MASK   = 0xff;
	private static final int LENGTH_MASK  = 0xff;
	private static final int COLUMN_MASK  = 0xffff;

	public static final int FLAG_NULLABLE        = 1;
	public static final int FLAG_IDENTITY        = 2;
	public static final int FLAG_PERSISTED       = 4;
	public static final int FLAG_OUTPUT          = 8;
	public static final int FLAG_RESERVED_4      = 16;
	public static final int FLAG_RESERVED_5      = 32;
	public static final int FLAG_RESERVED_6      = 64;
	public static final int FLAG_RESERVED_7      = 128;

	public static int encode(int column_id, int length, boolean nullable, boolean auto_inc, boolean persisted, boolean is_output) {
		// The flags are summed, e.g. nullable and persisted give 1 + 4 = 5, so encode(3, 10, 5)
		// yields 3 << 16 | 10 << 8 | 5 = 199173.
		return encode(column_id, length, (nullable ? 1 : 0) +
				(auto_inc ? 2 : 0) + (persisted ? FLAG_PERSISTED : 0) + (is_output ? FLAG_OUTPUT : 0));
	}

	public static int encode(int columnId, int length, int flags) {
	    // Negative or oversized values fail the mask test, e.g. a length of 256 or -1 throws.
	    if ((columnId & ~COLUMN_MASK) != 0) {
	        throw new IllegalArgumentException("columnId out of range");
		}
		if ((length & ~LENGTH_MASK) != 0) {
	        throw new IllegalArgumentException("length out of range");
		}
	    if ((flags & ~FLAGS_MASK) != 0) {
	        throw new IllegalArgumentException("flags out of range");
		}

	    return columnId << COLUMN_SHIFT |
	            length << LENGTH_SHIFT |
	            flags;
	}

	/**
	 * The unsigned shift recovers column ids of 32768 and above, whose top bit makes the encoded
	 * int negative.
	 */
	public static int columnId(int value) {
		return ((value >>> COLUMN_SHIFT) & COLUMN_MASK);
	}

	public static int length(int value) {
		return ((value >>> LENGTH_SHIFT) & LENGTH_MASK);
	}

	public static int flags(int value) {
		return ((value >>> FLAGS_SHIFT) & FLAGS_MASK);
	}

	/**
	 * True when any bit of flagMask is set among the low eight bits of value.
	 */
	public static boolean getFlag(int value, int flagMask) {
		 if((value & FLAGS_MASK & flagMask) > 0) {
		 	return true;
		 }
		return false;
	}
}
