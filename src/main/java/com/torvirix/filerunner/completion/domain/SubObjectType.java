/*
 * Kinds of sub-object, each paired with a stable integer code for conversion to and from numbers.
 */
package com.torvirix.filerunner.completion.domain;

public enum SubObjectType {
	COLUMN(0), PARAMETER(1), INDEX(2);

	private final int type;

	SubObjectType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	/**
	 * Any code other than 1 or 2, including unknown codes, maps to COLUMN.
	 */
	public static SubObjectType fromType(int type) {
		switch (type) {
		case 0:
			return COLUMN;
		case 1:
			return PARAMETER;
			case 2:
				return INDEX;
		}
		return COLUMN;
	}
}
