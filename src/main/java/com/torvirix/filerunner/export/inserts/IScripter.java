/*
 * Declares scripting of a result set from a database into a ScriptOutput's target, returning any
 * written file.
 */
package com.torvirix.filerunner.export.inserts;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.sql.OutputBuilder;

import java.io.File;
import java.sql.ResultSet;
import java.util.Optional;

public interface IScripter {
	Optional<File> script(OutputBuilder.ScriptOutput output, Database database, ResultSet rs);
}
