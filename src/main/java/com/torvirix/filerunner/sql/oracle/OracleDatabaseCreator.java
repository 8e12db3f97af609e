/*
 * Builds Oracle databases by passing the config through DatabaseManager.decrypted into
 * OracleDatabase. createContext wraps a database in the database-neutral server context, and
 * isValid accepts a config only when its URL is non-empty.
 */
package com.torvirix.filerunner.sql.oracle;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.oracle.OracleDatabase;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.DatabaseNeutralContext;
import com.torvirix.filerunner.sql.DatabaseNeutralServerContext;
import com.torvirix.filerunner.sql.IDatabaseContextOperator;
import com.torvirix.filerunner.sql.IServerContext;

public class OracleDatabaseCreator implements IDatabaseContextOperator {

    @Override
    public Database create(DatabaseServerConfig config) {
        // create does not call isValid, so callers must validate first; a config without a URL is
        // passed straight to OracleDatabase.
        return new OracleDatabase(DatabaseManager.decrypted(config));    
    }

    @Override
    public IServerContext createContext(Database database) {
        return new DatabaseNeutralServerContext(database, DatabaseNeutralContext::new);
    }

    @Override
    public boolean isValid(DatabaseServerConfig config) {
        return !StringUtils.isEmpty(config.getUrl());
    }
    
}
