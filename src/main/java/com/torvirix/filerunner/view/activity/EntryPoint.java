/*
 * Standalone launcher that watches one SQL Server database. It tries the system look and feel,
 * builds the database from the command-line arguments and loads configuration. It then hands a
 * one-element server list and a new MonitorPanel to ActivityPresenter.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.sqlserver.SQLServerDatabase;
import com.torvirix.dbrunner.sqlserver.SQLServerDatabaseConfig;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.view.core.TableSerializer;

import java.util.Arrays;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class EntryPoint {

    public static void main(String[] args) {
        try {
            // If the system look and feel can't be set, the default one stays in place.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException | InstantiationException
                | IllegalAccessException | UnsupportedLookAndFeelException e) {
        }

        // Arguments are parsed before ConfigHandler.load, so a wrong argument count fails before
        // any configuration is read.
        DbArgumentSupplier dbArgumentSupplier = new DbArgumentSupplier(args);
        ConfigHandler.load();

        ActivityPresenter ap = new ActivityPresenter(Arrays.asList(dbArgumentSupplier.server), new TableSerializer() );
        MonitorPanel panel = new MonitorPanel();
        ap.present(null, panel);
    }

    private static class DbArgumentSupplier {

        private Database server;

        public DbArgumentSupplier(String[] args) {
            String server = null;
            String user = null;
            String password = null;

            // One argument gives a server with null user and password and the flag set to true.
            // Three give server, user and password with the flag set to false. Any other count
            // throws.
            if (args.length == 1) {
                server = args[0];
                this.server = new SQLServerDatabase(new SQLServerDatabaseConfig(server, null, null, true, null));
            } else if (args.length == 3){
                server = args[0];
                user = args[1];
                password = args[2];
                this.server = new SQLServerDatabase(new SQLServerDatabaseConfig(server, user, password, false, null));
            } else {
                throw new RuntimeException("Either one or three args should be provided");
            }
        }
    }
}
