/*
 * Binds a Guice map from a provider name to the IDatabaseContextOperator that creates and checks
 * databases of that kind. DatabaseManager receives this map and looks up each server config's
 * provider there.
 */
package com.torvirix.filerunner.sql;

import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.torvirix.filerunner.sql.db2.DB2DatabaseCreator;
import com.torvirix.filerunner.sql.jdbc.JDBCDatabaseCreator;
import com.torvirix.filerunner.sql.mysql.MysqlDatabaseCreator;
import com.torvirix.filerunner.sql.oracle.OracleDatabaseCreator;
import com.torvirix.filerunner.sql.postgres.PostgresDatabaseCreator;
import com.torvirix.filerunner.sql.sqlite.SQLiteDatabaseCreator;
import com.torvirix.filerunner.sql.sqlserver.SQLServerDatabaseCreator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseModule extends AbstractModule {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseModule.class);

  @Override
  protected void configure() {
    LOGGER.info("start bind");
    initDatabaseBinders();
    LOGGER.info("finish bind");
  }

  private void initDatabaseBinders() {
    // The keys must match the provider strings in the server configs, so supporting a new provider
    // means adding a binding here.
    MapBinder<String, IDatabaseContextOperator> databaseBinder =
        MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {}, new TypeLiteral<IDatabaseContextOperator>() {});
    databaseBinder.addBinding("MSSQL").to(SQLServerDatabaseCreator.class);
    databaseBinder.addBinding("MYSQL").to(MysqlDatabaseCreator.class);
    databaseBinder.addBinding("ORACLE").to(OracleDatabaseCreator.class);
    databaseBinder.addBinding("SQLITE").to(SQLiteDatabaseCreator.class);
    databaseBinder.addBinding("POSTGRES").to(PostgresDatabaseCreator.class);
    databaseBinder.addBinding("JDBC").to(JDBCDatabaseCreator.class);
    databaseBinder.addBinding("DB2").to(DB2DatabaseCreator.class);
  }
}
