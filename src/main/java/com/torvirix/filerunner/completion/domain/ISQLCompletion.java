/*
 * Ties a completion to its SQL object, an optional column and the schema-prefix choice.
 */
package com.torvirix.filerunner.completion.domain;

public interface ISQLCompletion {
    SQLObject getObject();

    default ISQLColumn getSubObject() {
        return null;
    }

    boolean appendSchema();
}
