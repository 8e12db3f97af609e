/*
 * Builds MySQL databases from server configs. A config is accepted if it has a URL the MySQL
 * driver recognises, or a server name together with a user or the AD flag. create validates first,
 * decrypts the password when the global config marks data as encrypted, and passes a new
 * RunnerServerConfig to MySQLDatabase. createContext uses the database-neutral server context.
 */
package com.torvirix.filerunner.sql.mysql;

import com.google.inject.Singleton;
import com.mysql.cj.conf.ConnectionUrl;
import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.DatabaseServerConfig;
import com.torvirix.dbrunner.mysql.MySQLDatabase;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.Encrypter;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.sql.DatabaseManager;
import com.torvirix.filerunner.sql.DatabaseNeutralContext;
import com.torvirix.filerunner.sql.DatabaseNeutralServerContext;
import com.torvirix.filerunner.sql.IDatabaseContextOperator;
import com.torvirix.filerunner.sql.IServerContext;
import com.torvirix.filerunner.view.database.RunnerServerConfig;

@Singleton
public class MysqlDatabaseCreator implements IDatabaseContextOperator {
    @Override
    public Database create(DatabaseServerConfig db) {
        if (!isValid(db))
            return null;
        String password = db.getPassword();
        if (ConfigHandler.getConfig().isEncryptedData()) {
            try {
                // A decryption failure becomes an unchecked RuntimeException, so create throws
                // here instead of returning null.
                password = Encrypter.decrypt(password,DatabaseManager.getKeypass());
            }catch(Exception e){
                throw new RuntimeException("Couldn't decode key",e);
            }
        }
        // The cast requires db to be a RunnerServerConfig. The decrypted password is set on the
        // newly built config, not on db.
        RunnerServerConfig config = new RunnerServerConfig((RunnerServerConfig) db);
        config.setPassword(password);
        var d = new MySQLDatabase(config);
        return d;
    }

    @Override
    public boolean isValid(DatabaseServerConfig db) {
        // A non-empty URL takes priority and is judged only by the driver's
        // ConnectionUrl.acceptsUrl; the server and user fields are then ignored.
        if(db.getUrl()!=null&&db.getUrl().length()>0){
            return ConnectionUrl.acceptsUrl(db.getUrl());
        }
        return !StringUtils.isEmpty(db.getServer()) && (!StringUtils.isEmpty(db.getUser()) || db.getUseAD());
    }

    @Override
    public IServerContext createContext(Database database) {
        return new DatabaseNeutralServerContext(database, DatabaseNeutralContext::new);
    }
}
