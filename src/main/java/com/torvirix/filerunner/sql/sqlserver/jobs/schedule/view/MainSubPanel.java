/*
 * Top-level schedule editor: radio buttons in a header choose the schedule type, and the area
 * below shows the matching editor. Selecting a type records it on the bound schedule and clears
 * the area. For one-time or recurring types it then adds and binds that sub-panel, while the other
 * types leave the area empty. bind defaults a missing type to FLUENT and pushes it into the radio
 * presenter.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule.view;

import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.IScheduleBinder;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.SQLServerSchedule;
import com.torvirix.filerunner.sql.sqlserver.jobs.schedule.ScheduleType;
import com.siggemannen.binding.Binder;
import com.siggemannen.binding.ValueHolder;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.Arrays;

import javax.swing.JPanel;

public class MainSubPanel extends JPanel implements IScheduleBinder {
	private ScheduleHeaderPanel mainPanelHeader;

	private OneTimePanel oneTimeMainPanel;
	private RecurringSchedulePanel recurringMainPanel;
	private Binder.Presenter<ScheduleType> binder;
	private SQLServerSchedule schedule;

	public MainSubPanel(Window owner) {
		super(new BorderLayout());
		JPanel innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		mainPanelHeader = new ScheduleHeaderPanel();
		add(mainPanelHeader, BorderLayout.NORTH);
		add(innerPanel, BorderLayout.CENTER);

		oneTimeMainPanel = new OneTimePanel();
		recurringMainPanel = new RecurringSchedulePanel(owner);

		// The two lists pair up by position: the recurring button maps to FLUENT, start-once to
		// ONE_TIME, agent-start to ON_START and lower-CPU to ON_IDLE.
		binder = Binder.bindToRadioButtons(
						Arrays.asList(mainPanelHeader.getRecurringSchedule(), mainPanelHeader.getStartOnce(),
										mainPanelHeader.getStartWhenAgentStart(), mainPanelHeader.getOnLowerCPU()),
						Arrays.asList(ScheduleType.FLUENT, ScheduleType.ONE_TIME, ScheduleType.ON_START,
										ScheduleType.ON_IDLE))
						.addValueChangedListener(newValue -> {
							innerPanel.removeAll();
							if (schedule != null) {
								schedule.setScheduleType(newValue);
							}
							switch (newValue) {
							case ONE_TIME:
								innerPanel.add(oneTimeMainPanel);
								oneTimeMainPanel.bind(schedule);
								break;
							case FLUENT:
								innerPanel.add(recurringMainPanel);
								recurringMainPanel.bind(schedule);
								break;
							default:
								break;
							}
							// These calls are needed after removeAll and add so that Swing lays
							// out and redraws the swapped content.
							innerPanel.revalidate();
							innerPanel.repaint();
						}, false);
		bind(schedule);
	}

	@Override
	public void bind(SQLServerSchedule initial) {
		// The field is set before the presenter is loaded, so the type listener records the type
		// on this schedule and binds the sub-panels to it.
		schedule = initial;
		if (initial == null)
			return;
		if (initial.getScheduleType() == null)
			initial.setScheduleType(ScheduleType.FLUENT);
		binder.setObject(new ValueHolder<>(initial.getScheduleType()));
	}

}
