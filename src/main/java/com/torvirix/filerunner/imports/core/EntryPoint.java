/*
 * Starts the standalone importer. It applies the system look and feel, reads SQL Server connection
 * settings from the command line and loads configuration. It then opens the import window with no
 * parent and exits the process when that window closes.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.dbrunner.Database;
import com.torvirix.dbrunner.sqlserver.SQLServerDatabase;
import com.torvirix.dbrunner.sqlserver.SQLServerDatabaseConfig;
import com.torvirix.filerunner.config.ConfigHandler;

import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class EntryPoint
{
	public static void main(String[] args)
	{
		try
		{
			// A failure to set the look and feel is ignored and the default one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException
				| UnsupportedLookAndFeelException e)
		{
		}
		DbArgumentSupplier dbArgumentSupplier = new DbArgumentSupplier(args);
		ConfigHandler.load();
		FileImporter fi = new FileImporter(dbArgumentSupplier.server,
				dbArgumentSupplier.database);
		fi.addFileImportListener(() -> System.exit(0));
		fi.doImport(null);
	}

	private static class DbArgumentSupplier
	{
		private Database server;
		private String database;
		
		public DbArgumentSupplier(String[] args)
		{
			String server=null;
			String db=null;
			String user=null;
			String password = null;
			// Exactly four arguments are read, in the order server, database, user, password; any
			// other non-zero count prints usage and exits with status 1.
			if (args.length > 0)
			{
				if (args.length == 4)
				{
					server = args[0];
					db = args[1];
					user = args[2];
					password = args[3];
				}
				else
				{
					System.err.println("Incorrect arguments provided! \n"
							+ "Use: excelimport server user password \n"
							+ "Example: excelimport localhost:1433 db user pass");
					System.exit(1);
				}
				this.server = new SQLServerDatabase(new SQLServerDatabaseConfig(server, user, password, false,null));
				this.database=db;
				return;
			}
			// Reached only when no arguments are given at all.
			throw new RuntimeException("No database setting provided");
		}

	}
}
