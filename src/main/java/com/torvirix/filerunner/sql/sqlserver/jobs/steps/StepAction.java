/*
 * Describes what a job step does next: one of four action types plus a target step number that
 * only GO_TO_STEP_X shows. getLabel joins the type's message with that number, and equality
 * compares both type and stepTo. Shared constants cover the three actions that need no target.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.steps;

import com.torvirix.filerunner.view.core.ILabel;

import java.util.Objects;

public class StepAction implements ILabel {

	public enum ActionType {
		QUIT_WITH_SUCCESS(1, "Quit with success"),
		QUIT_WITH_FAILURE(2, "Quit with failure"),
		GO_TO_NEXT_STEP(3, "Go to next step"),
		/**
		 * The numeric codes 1 to 4 are what getActionByType decodes and the two-argument
		 * constructor accepts.
		 */
		GO_TO_STEP_X(4, "Go to step: ");

		private final int type;
		private final String message;

		ActionType(int type, String message) {
			this.type = type;
			this.message = message;
		}

		public int getType() {
			return type;
		}

		public String getMessage() {
			return message;
		}

		public static ActionType getActionByType(int type) {
			// Maps codes 1 to 4 back to their constants; any other code gives null.
			switch (type) {
			case 1:
				return QUIT_WITH_SUCCESS;
			case 2:
				return QUIT_WITH_FAILURE;
			case 3:
				return GO_TO_NEXT_STEP;
			case 4:
				return GO_TO_STEP_X;
			default:
				return null;
			}
		}
	}

	private ActionType type;
	private int stepTo;


	public static final StepAction GO_TO_NEXT_STEP = new StepAction(ActionType.GO_TO_NEXT_STEP);
	public static final StepAction QUIT_WITH_FAILURE = new StepAction(ActionType.QUIT_WITH_FAILURE);
	public static final StepAction QUIT_WITH_SUCCESS = new StepAction(ActionType.QUIT_WITH_SUCCESS);

	public StepAction() {
		this(ActionType.GO_TO_NEXT_STEP);
	}

	public StepAction(ActionType type) {
		this.type = type;
	}

	/**
	 * Creates a go-to action; new StepAction(5) is labelled "Go to step: 5".
	 */
	public StepAction(int stepTo) {
		this.type = ActionType.GO_TO_STEP_X;
		this.stepTo = stepTo;
	}

	public StepAction(int stepType, int stepTo) {
		// A stepType outside 1 to 4 leaves type null; stepTo is stored whatever the type.
		this.type = ActionType.getActionByType(stepType);
		this.stepTo = stepTo;
	}

	public ActionType getType() {
		return type;
	}

	public void setType(ActionType type) {
		this.type = type;
	}

	public int getStepTo() {
		return stepTo;
	}

	public void setStepTo(int stepTo) {
		this.stepTo = stepTo;
	}

	@Override
	public String getLabel() {
		StringBuilder sb = new StringBuilder();
		sb.append(type.message);
		if (type == ActionType.GO_TO_STEP_X) {
			sb.append(stepTo);
		}
		return sb.toString();
	}

	@Override
	public int hashCode() {
		// stepTo takes part in equality even for types that never show it, so new StepAction(2, 7)
		// differs from QUIT_WITH_FAILURE, whose stepTo is 0.
		return Objects.hash(stepTo, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		StepAction other = (StepAction) obj;
		return (stepTo == other.stepTo && type == other.type);
	}

}
