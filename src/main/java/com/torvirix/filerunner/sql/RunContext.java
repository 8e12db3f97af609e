/*
 * Describes one step of a run for progress listeners: the server, the database, the file or
 * script, the options, the output target and an optional tab. Most fields are final and set in the
 * constructor. Only the server start and finish times are mutable, and they are filled in through
 * setters as the run progresses.
 */
package com.torvirix.filerunner.sql;

import com.torvirix.dbrunner.SQLOptions;
import com.torvirix.filerunner.view.tabs.TabContent;

import java.io.File;
import java.time.LocalDateTime;
import java.util.Objects;

public class RunContext {

	private final Server server;
	private final String database;
	private final File file;
	private final String script;
	private final SQLOptions options;
	/**
	 * Null until setServerStarted is called.
	 */
	private LocalDateTime serverStarted;
	private LocalDateTime serverFinished;
	private final IOutput outputFormat;
	private final TabContent content;

	public RunContext(Server server, String database, File file, String script, SQLOptions options, IOutput outputFormat) {
		// Leaves the tab content null.
		this(server, database, file, script, options, outputFormat, null);
	}
	
	public RunContext(Server server, String database, File file, String script, SQLOptions options, IOutput outputFormat, TabContent content) {
		this.server = server;
		this.database = database;
		this.file = file;
		this.script = script;
		this.options = options;
		this.outputFormat = outputFormat;
		this.content = content;
	}

	public TabContent getContent() {
		return content;
	}

	public Server getServer() {
		return server;
	}

	public String getDatabase() {
		return database;
	}

	public File getFile() {
		return file;
	}

	public String getScript() {
		return script;
	}

	public SQLOptions getOptions() {
		return options;
	}

	/**
	 * Hashes only database, file, script and server, which keeps it consistent with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((database == null) ? 0 : database.hashCode());
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		result = prime * result + ((script == null) ? 0 : script.hashCode());
		result = prime * result + ((server == null) ? 0 : server.hashCode());
		return result;
	}

	/**
	 * Options, output, tab and timestamps are ignored, so two contexts for the same server,
	 * database, file and script are equal even when run with different options. Null fields match
	 * only null.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof RunContext))
			return false;
		RunContext other = (RunContext) obj;
		return Objects.equals(database, other.database) && Objects.equals(file, other.file)
				&& Objects.equals(script, other.script) && Objects.equals(server, other.server);
	}

	public LocalDateTime getServerStarted() {
		return serverStarted;
	}

	public void setServerStarted(LocalDateTime serverStarted) {
		this.serverStarted = serverStarted;
	}

	public LocalDateTime getServerFinished() {
		return serverFinished;
	}

	public void setServerFinished(LocalDateTime serverFinished) {
		this.serverFinished = serverFinished;
	}

	public IOutput getOutputFormat() {
		return this.outputFormat;
	}

}
