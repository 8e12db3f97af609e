/*
 * Collects the outcome of a job command as one overall flag plus a detail entry per affected job
 * object. A new result starts out as successful. Any added failure sets the flag to false for
 * good, and added ok entries never set it back. The static factories build cancelled or queued
 * results that are not OK and carry no details. The add methods return this, so callers can chain
 * them.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.torvirix.filerunner.view.jobs.IJobObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class CommandResult implements ICommandResult<IJobObject>{

	private boolean successResult;
	private boolean cancelled;
	private boolean queued;
	private final List<ICommandResultDetail<IJobObject>> details = new ArrayList<>();


	public CommandResult(){
		successResult = true;
	}
	
	public static CommandResult cancelled() {
		CommandResult result= new CommandResult();
		result.cancelled = true;
		result.successResult = false;
		return result;
	}
	
	public static CommandResult queued() {
		CommandResult result= new CommandResult();
		result.cancelled = false;
		result.successResult = false;
		result.queued = true;
		return result;
	}
	
	/**
	 * Each object in the list gets a failure detail with the same message and no exception. An
	 * empty list still gives a result that is not OK and has no details.
	 */
	public CommandResult(final List<IJobObject> objects, final String message){
		successResult = false;
		for(final IJobObject object:objects) {
			addFailureResult(object, message, null);
		}
	}
	
	@Override
	public boolean isOK(){

		return successResult;
	}
	
	
	@Override
	public boolean isCancelled() {
		return cancelled;
	}
	@Override
	public List<ICommandResultDetail<IJobObject>> getDetails(){
		return details;
	}
	
	/**
	 * Records a success detail without touching the overall flag, so it cannot undo an earlier
	 * failure.
	 */
	public CommandResult addOkResult(IJobObject object) {
		details.add(CommandResultDetail.success(object));
		return this;
	}
	public CommandResult addOkResult(IJobObject object, String message) {
		details.add(CommandResultDetail.success(object, message));
		return this;
	}
	
	/**
	 * The failure is sticky: isOK stays false even if ok details are added afterwards. A null
	 * exception is wrapped as an empty Optional.
	 */
	public CommandResult addFailureResult(IJobObject object, String message, Exception ex) {
		successResult = false;
		details.add(CommandResultDetail.failure(object, message, Optional.ofNullable(ex)));
		return this;
	}

	@Override
	public String toString() {
		return new StringBuilder()
				.append("CommandResult [")
				.append(", success:").append(successResult)
				.append(", details: ").append(details)
				.append("]")
				.toString();
	}

	@Override
	public boolean isQueued() {
		return queued;
	}

	/**
	 * Only changes the queued flag; success and cancelled keep their current values.
	 */
	public void setQueued(boolean queued) {
		this.queued = queued;
	}
}
