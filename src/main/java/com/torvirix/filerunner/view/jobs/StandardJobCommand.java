package com.torvirix.filerunner.view.jobs;

/**
 * The commands every job server is asked to carry out.
 */
public enum StandardJobCommand implements ICommand<IJobObject> {
	RUN("Run"),
	STOP("Stop"),
	ENABLE("Enable"),
	DISABLE("Disable"),
	EDIT("Edit"),
	DELETE("Delete"),
	HISTORY("History"),
	SAVE("Save"),
	VALIDATE("Validate");

	private final String label;

	StandardJobCommand(String label) {
		this.label = label;
	}

	@Override
	public String getCommandName() {
		return name();
	}

	@Override
	public String getLabel() {
		return label;
	}
}
