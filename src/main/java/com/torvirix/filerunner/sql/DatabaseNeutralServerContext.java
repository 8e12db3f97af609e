/*
 * Resolves typed names to completion objects across the databases of one server. Each name is
 * parsed into database, schema and object parts, and a database part selects the matching context.
 * That context's objects are then filtered by schema, by name (exactly or by pattern) and by type.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.completion.domain.EntityName;
import com.torvirix.filerunner.completion.domain.SQLObject;
import com.torvirix.filerunner.completion.domain.SQLObjectType;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.jdbc.JDBCName;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

public class DatabaseNeutralServerContext extends AServerContext {

  public DatabaseNeutralServerContext(Database database, Function<ServerDatabase, DatabaseContext> contextCreator) {
    super(database, contextCreator);
  }

  @Override
  public Optional<DatabaseContext> getContextForName(String name, DatabaseContext context) {
    // Every name maps to the caller's context.
    return Optional.of(context);
  }

  @Override
  public List<SQLObject> getByNamePattern(String name, DatabaseContext defaultContext, SQLObjectType... objectTypes) {
    return getByNameOrPattern(name, defaultContext, true, objectTypes);
  }

  @Override
  public List<SQLObject> getByName(String name, DatabaseContext defaultContext, SQLObjectType... objectTypes) {
    return getByNameOrPattern(name, defaultContext, false, objectTypes);
  }

  private List<SQLObject> getByNameOrPattern(String name, DatabaseContext defaultContext, boolean fuzzy, SQLObjectType... objectTypes) {

    JDBCName sqlName = new JDBCName(name);
    DatabaseContext contextToUse = defaultContext;

    // An exact match is tried first, but the case-insensitive pass runs regardless and, when it
    // matches, its context is the one used.
    if (!sqlName.getDatabase().equals("")) {

      for (ServerDatabase sd : contexts.keySet()) {
        if (sd.getDatabase().equals(sqlName.getDatabase())) {
          contextToUse = contexts.get(sd);
          break;
        }
      }

      for (ServerDatabase sd : contexts.keySet()) {
        if (sd.getDatabase().equalsIgnoreCase(sqlName.getDatabase())) {
          contextToUse = contexts.get(sd);
          break;
        }
      }

    }

    final String fuzzyPattern = FilterHelper.getRegexFromString2(sqlName.getName());
    // Effectively final copy for the lambda, since contextToUse is reassigned above.
    DatabaseContext contextToUse2 = contextToUse;
    // Keeps objects with no schema, with a schema equal to the parsed one ignoring case, or that
    // the context says need no schema prefix; an empty objectTypes array accepts every type.
    return contextToUse.getObjects().parallelStream()
        .filter(o -> StringUtils.isEmpty(o.getSchemaName()) || o.getSchemaName().equalsIgnoreCase(sqlName.getSchema())
            || contextToUse2 != null && !contextToUse2.needsSchema(o))
        .filter(o -> {
          if (!fuzzy) {
            return o.getName().equalsIgnoreCase(sqlName.getName());
          } else {
            // An all-digit name is matched as a prefix of the lower-cased object name instead of
            // through the pattern.
            if (name.matches("\\d+")) {
              return o.getName().toLowerCase().startsWith(sqlName.getName());
            }

            return o.getName().matches(fuzzyPattern);
          }
        })
        .filter(o -> objectTypes.length == 0 || o.ofType(objectTypes)).collect(Collectors.toList());

  }

  @Override
  public Optional<EntityName> parseEntity(String entityName) {
    return Optional.of(new JDBCName(entityName));
  }

}
