/*
 * Models one agent job in memory: its flags, its ordered steps and its schedules. Adds append to
 * the live lists. Deletes remove entries and, when the entry carries a stored identifier, also
 * keep it in a removed list so callers can act on the deletions later. Step numbers are derived
 * from the existing steps, and getActionsForStep builds the choices a step can take when it
 * finishes. Identity rests only on id.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs;

import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.SQLServerJobStep;
import com.torvirix.filerunner.sql.sqlserver.jobs.steps.StepAction;
import com.torvirix.filerunner.view.jobs.ICommand;
import com.torvirix.filerunner.view.jobs.IJob;
import com.torvirix.filerunner.view.jobs.IJobHistory;
import com.torvirix.filerunner.view.jobs.IJobSchedule;
import com.torvirix.filerunner.view.jobs.IJobServer;
import com.torvirix.filerunner.view.jobs.IJobStep;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

public class SQLServerJob implements IJob{

	private final SQLServerAgentJobServer server;
	private String name;
	private boolean enabled;
	private String id;
	private String nativeId;
	/**
	 * Starts at 1, which is also the lowest number getNewStepNumber hands out.
	 */
	private int startStepId = 1;
	private final List<IJobStep> jobSteps = new ArrayList();
	/**
	 * Deleted steps that had a step id, kept so they can be handled after removal from jobSteps.
	 */
	private final List<SQLServerJobStep> jobStepsRemoved = new ArrayList<>();
	private final List<IJobSchedule> schedules = new ArrayList();
	/**
	 * Deleted schedules that had a schedule GUID, the schedule counterpart of jobStepsRemoved.
	 */
	private final List<SQLServerSchedule> schedules_removed = new ArrayList<>();
	private SQLServerJobHistory lastRun;
	
	public SQLServerJob(SQLServerAgentJobServer server) {
		this.server = server;
		
	}

	@Override
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
	

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void execute(ICommand command) {
		
		
	}

	@Override
	public boolean supports(ICommand command) {
		
		return false;
	}

	@Override
	public List<IJobStep> getSteps() {
		
		return jobSteps;
	}


	@Override
	public String getLabel() {
		return name;
	}

	@Override
	public List<IJobSchedule> getSchedules() {
		return schedules;
	}

	@Override
	public IJobServer getJobServer() {
		return server;
	}

	@Override
	public Optional<IJobHistory> getLastRun() {

		return Optional.ofNullable(lastRun);
	}
	
	
	

	public void setLastRun(SQLServerJobHistory lastRun) {
		this.lastRun = lastRun;
	}

	@Override
	public void getJobHistory(Consumer<List<IJobHistory>> jobHistory) {
		
		
	}
	
	/**
	 * Hashes only id, to match equals. Changing id while the job sits in a hash-based collection
	 * makes it unfindable there.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/**
	 * Jobs are equal when they are the same class and their ids match. Two jobs with null ids
	 * count as equal.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final SQLServerJob other = (SQLServerJob) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getNativeId() {
		
		return nativeId;
	}

	public void setNativeId(final String nativeId) {
		this.nativeId = nativeId;
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append("Job: ").append(name).append(", server: ").append(server)
				.toString();
	}

	/**
	 * Steps that are not new are silently ignored. A new step gets the next free number and takes
	 * nativeId as its job id, which is null if nativeId has not been set yet.
	 */
	public void addStep(final SQLServerJobStep step) {
		if (step.isNew()) {
			step.setStepNumber(getNewStepNumber());
			jobSteps.add(step);
			step.setJobId(nativeId);
		}
	}

	

	/**
	 * Walks backwards so that removing index i does not shift entries that are still to be
	 * checked, and every equal entry is removed. The cast throws if schedules holds another
	 * IJobSchedule type.
	 */
	public void deleteSchedule(SQLServerSchedule schedule) {
		
		for(int i=schedules.size()-1; i>=0; i--) {
			SQLServerSchedule ss = (SQLServerSchedule) schedules.get(i);
			if (ss.equals(schedule)) {
				schedules.remove(i);
				if (ss.getScheduleGUID() != null)
					schedules_removed.add(ss);
			}

		}
		
	}
	
	public List<SQLServerSchedule> getSchedules_removed() {
		return schedules_removed;
	}

	/**
	 * Same backward removal as deleteSchedule. It uses SQLServerJobStep.equals and records only
	 * the removed steps whose step id is not null.
	 */
	public void deleteStep(final SQLServerJobStep step) {
		
		for(int i=jobSteps.size()-1; i>=0; i--) {
			SQLServerJobStep ss = (SQLServerJobStep) jobSteps.get(i);
			if (ss.equals(step)) {
				jobSteps.remove(i);
				if (ss.getStepId() != null)
					jobStepsRemoved.add(ss);
			}

		}
		
		
	}

	/**
	 * Returns the highest existing step number plus one, but never less than 1. For example, steps
	 * 1, 2 and 4 give 5, and an empty list gives -1 + 1 = 0, which is raised to 1.
	 */
	private int getNewStepNumber() {
		int maxStepId = -1;
		for (int i=0; i<jobSteps.size(); i++) {
			SQLServerJobStep jobStep = (SQLServerJobStep) jobSteps.get(i);
			if (jobStep.getStepNumber() > maxStepId)
				maxStepId = jobStep.getStepNumber();
		}
		
		maxStepId++;
		
		if (maxStepId <= 0)
			maxStepId = 1;
		return maxStepId;
	}

	public void moveUp(SQLServerJobStep step) {
		
		
	}

	
	public void moveDown(SQLServerJobStep step) {
		
		
	}

	
	/**
	 * Returns the three fixed actions first, then a go-to action for each other step in ascending
	 * number order. For steps 3, 1 and 2, asked for step 2, the result is next step, quit with
	 * success, quit with failure, then 1 and 3. The step is matched by number, so a duplicate
	 * number is excluded as well.
	 */
	public List<StepAction> getActionsForStep(SQLServerJobStep step) {
		
		List<StepAction> actions = new ArrayList<>();
		
		actions.add(StepAction.GO_TO_NEXT_STEP);
		actions.add(StepAction.QUIT_WITH_SUCCESS);
		actions.add(StepAction.QUIT_WITH_FAILURE);
		
		List<Integer> steps = new ArrayList<>();
		for(IJobStep jobStep : this.getSteps()) {
			SQLServerJobStep sqlstep = (SQLServerJobStep) jobStep;
			if (sqlstep.getStepNumber() != step.getStepNumber())
				steps.add(sqlstep.getStepNumber());
		}
		steps.sort(Comparator.naturalOrder());
		steps.forEach(e-> actions.add(new StepAction(e)));
		
		return actions;
	}

	public int getStartStepId() {
		return startStepId;
	}
	
	public void setStartStepId(int startStepId) {
		this.startStepId = startStepId;
	}

	public List<SQLServerJobStep> getJobStepsRemoved() {
		return jobStepsRemoved;
	}


}
