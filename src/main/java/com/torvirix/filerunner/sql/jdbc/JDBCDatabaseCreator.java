/*
 * Builds generic JDBC databases from server configs. create returns null when isValid rejects the
 * config, which happens when StringUtils.isEmpty reports the URL as empty; otherwise it passes the
 * config through DatabaseManager.decrypted into a JDBCDatabase. createContext wraps a database in
 * a DatabaseNeutralServerContext whose inner contexts come from the DatabaseNeutralContext
 * constructor.
 */
package com.torvirix.filerunner.sql.jdbc;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.jdbc.JDBCDatabase;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.DatabaseNeutralContext;
import com.torvirix.filerunner.sql.DatabaseNeutralServerContext;
import com.torvirix.filerunner.sql.IDatabaseContextOperator;
import com.torvirix.filerunner.sql.IServerContext;

public class JDBCDatabaseCreator implements IDatabaseContextOperator {
    @Override
    public Database create(DatabaseServerConfig db) {
        // Callers must handle a null result: a config without a URL gives no database rather than
        // an exception.
        if (!isValid(db))
            return null;
        var d = new JDBCDatabase(DatabaseManager.decrypted(db));
        return d;
    }

    @Override
    public boolean isValid(DatabaseServerConfig config) {
        return !StringUtils.isEmpty(config.getUrl());
    }

    @Override
    public IServerContext createContext(Database database) {
        return new DatabaseNeutralServerContext(database, DatabaseNeutralContext::new);
    }

}
