package com.torvirix.filerunner.sql.sqlserver.jobs.steps;

import com.torvirix.filerunner.view.core.ILabel;

import java.util.Objects;

/**
 * A SQL Server Agent subsystem a job step runs in (TSQL, CmdExec, PowerShell…), as listed in msdb.
 * Subsystems are equal by name, so a step's subsystem matches the server's entry of that name.
 */
public class Subsystem implements ILabel {

	/**
	 * Default for new steps, and the only subsystem offered when the server's list can't be read.
	 * Its id is the one msdb gives TSQL.
	 */
	public static final Subsystem TSQL_SUBSYSTEM = new Subsystem(1, "TSQL", "Transact-SQL script (T-SQL)");

	private int subsystem_id;
	private String name;
	private String description;

	public Subsystem() {
	}

	public Subsystem(String name, String description) {
		this.name = name;
		this.description = description;
	}

	private Subsystem(int subsystem_id, String name, String description) {
		this(name, description);
		this.subsystem_id = subsystem_id;
	}

	public int getSubsystem_id() {
		return subsystem_id;
	}

	public void setSubsystem_id(int subsystem_id) {
		this.subsystem_id = subsystem_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The description, or the name when there is none.
	 */
	@Override
	public String getLabel() {
		return description == null || description.isEmpty() ? name : description;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		return Objects.equals(name, ((Subsystem) obj).name);
	}
}
