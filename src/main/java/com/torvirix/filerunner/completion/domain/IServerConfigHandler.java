/*
 * Persists server configuration and looks up recorded object usages for a context, optionally for
 * one database.
 */
package com.torvirix.filerunner.completion.domain;

import com.torvirix.filerunner.sql.DatabaseContext;

import java.util.Map;
import java.util.Optional;

public interface IServerConfigHandler {
    void save();

    Map<String, SQLObjectUsage> getUsages(DatabaseContext context, Optional<String> database);
}
