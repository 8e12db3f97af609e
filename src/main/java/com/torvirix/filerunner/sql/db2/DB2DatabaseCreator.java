/*
 * Builds DB2 database objects from server configs and wraps them in a database-neutral server
 * context.
 */
package com.torvirix.filerunner.sql.db2;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.db2.DB2Database;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.DatabaseNeutralContext;
import com.torvirix.filerunner.sql.DatabaseNeutralServerContext;
import com.torvirix.filerunner.sql.IDatabaseContextOperator;
import com.torvirix.filerunner.sql.IServerContext;

public class DB2DatabaseCreator implements IDatabaseContextOperator
{

    @Override
    public Database create(DatabaseServerConfig db)
    {
        // A config is usable only with a non-empty URL; otherwise create returns null instead of
        // throwing.
        if (!isValid(db))
        {
            return null;
        }
        // The config passes through DatabaseManager.decrypted before the DB2Database is built from
        // it.
        DB2Database d = new DB2Database(DatabaseManager.decrypted(db));
        return d;
    }

    @Override
    public boolean isValid(DatabaseServerConfig config)
    {
        return !StringUtils.isEmpty(config.getUrl());
    }

    @Override
    public IServerContext createContext(Database database)
    {
        // DatabaseNeutralContext::new is handed over as the context factory.
        return new DatabaseNeutralServerContext(database, DatabaseNeutralContext::new);
    }

}
