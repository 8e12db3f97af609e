/*
 * Accessors for a name's server, database, schema and object parts, plus its original form.
 */
package com.torvirix.filerunner.completion.domain;

public interface EntityName {
    String getServer();
    String getDatabase();
    String getSchema();
    String getName();
    String getOriginalName();
}
