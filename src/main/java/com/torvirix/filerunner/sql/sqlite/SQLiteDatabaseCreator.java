/*
 * Plugs SQLite into the database operator interface. create builds an SQLiteDatabase from a server
 * config, and createContext wraps it in a DatabaseNeutralServerContext whose per-database contexts
 * come from the DatabaseNeutralContext constructor. isValid accepts a config once its URL is
 * non-empty; no other setting is checked.
 */
package com.torvirix.filerunner.sql.sqlite;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.sqlite.SQLiteDatabase;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseNeutralContext;
import com.torvirix.filerunner.sql.DatabaseNeutralServerContext;
import com.torvirix.filerunner.sql.IDatabaseContextOperator;
import com.torvirix.filerunner.sql.IServerContext;

public class SQLiteDatabaseCreator implements IDatabaseContextOperator
{
    @Override
    public Database create(DatabaseServerConfig serverConfig){
        return new SQLiteDatabase(serverConfig);
    }

    @Override
    public IServerContext createContext(Database server){
        return new DatabaseNeutralServerContext(server, DatabaseNeutralContext::new);
    }

    @Override
    public boolean isValid(DatabaseServerConfig serverConfig){
        return !StringUtils.isEmpty(serverConfig.getUrl());
    }

}
