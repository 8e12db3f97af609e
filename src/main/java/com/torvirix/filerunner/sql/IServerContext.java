/*
 * Per-server lookup of database contexts and the SQL objects they hold, by exact name or by
 * pattern, optionally restricted to object types. It can switch the current database and is closed
 * as a Closeable.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.filerunner.completion.domain.EntityName;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;

import java.io.Closeable;
import java.util.List;
import java.util.Optional;

public interface IServerContext extends Closeable
{
List<DatabaseContext> getDatabases();

DatabaseContext getContextForDatabase(ServerDatabase sd);

Optional<DatabaseContext> getContextForName(String name, DatabaseContext context);

List<SQLObject> getByName(String name, DatabaseContext defaultContext, SQLObjectType... objectTypes);

List<SQLObject> getByName(String name, DatabaseContext defaultContext, Optional<CancellableCallback> callback,
SQLObjectType... objectTypes);

List<SQLObject> getByNamePattern(String name, DatabaseContext defaultContext, SQLObjectType... objectTypes);

void changeDatabase(ServerDatabase s);

default Optional<EntityName> parseEntity(String entityName)
{
// Implementations that do not parse entity names inherit this empty result.
return Optional.empty();
}

}
