/*
 * Imports against a ServerDatabase and passes the ImportResult to a callback that may throw.
 */
package com.torvirix.filerunner.imports.core;

import com.torvirix.filerunner.sql.ServerDatabase;
import com.siggemannen.functional.throwing.ThrowingConsumer;

public interface IImporterV3
{
	void importFile(ServerDatabase server,ThrowingConsumer<ImportResult> callback);
}
