/*
 * Builds a Database from a server config and a server context from that Database; isValid checks a
 * config, and initiate does nothing unless overridden.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.DatabaseServerConfig;

public interface IDatabaseContextOperator {

  default void initiate() {
  }

  Database create(DatabaseServerConfig databaseConfig);

  IServerContext createContext(Database database);

  boolean isValid(DatabaseServerConfig config);

}
