/*
 * Kinds of catalog object the completion code distinguishes, with a varargs membership test.
 */
package com.torvirix.filerunner.completion.domain;

import com.siggemannen.core.ListUtils;

public enum SQLObjectType {
    UNKNOWN,
    TABLE,
    INLINE_TABLE_FUNCTION,
    TABLE_FUNCTION,
    SCALAR_FUNCTION,
    STORED_PROCEDURE,
    VIEW,
    SCHEMA,
    DATABASE,
    SYNONYM,
    TYPE,
    TABLE_TYPE,
    INDEX,
    DEFAULT,
    TRIGGER;

    /**
     * Delegates membership to ListUtils.in with this constant and the given types.
     */
    public boolean in(SQLObjectType... objectTypes) {
        return ListUtils.in(this, objectTypes);
    }
}
