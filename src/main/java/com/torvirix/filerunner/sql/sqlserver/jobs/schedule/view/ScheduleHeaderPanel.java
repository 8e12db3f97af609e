/*
 * Header row of four mutually exclusive radio buttons choosing how a schedule is triggered: on
 * agent startup, on CPU idle, one time, or recurring. The constructor builds them, joins them in
 * one ButtonGroup and adds them to the panel in an order that differs from creation order. The
 * getters expose the buttons so callers can read or listen to the selection.
 */
package com.torvirix.filerunner.sql.sqlserver.jobs.schedule.view;

import java.awt.FlowLayout;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ScheduleHeaderPanel extends JPanel {
	private JRadioButton startWhenAgentStart;
	private JRadioButton onLowerCPU;
	private JRadioButton startOnce;
	private JRadioButton recurringSchedule;

	public ScheduleHeaderPanel() {
		super(new FlowLayout(FlowLayout.LEFT));
		this.add(new JLabel("Schedule type:"));
		startWhenAgentStart = new JRadioButton("On SQL Server Agent startup");
		onLowerCPU = new JRadioButton("On CPU idle");
		startOnce = new JRadioButton("One time");
		recurringSchedule = new JRadioButton("Recurring schedule");

		// The ButtonGroup lets at most one button be selected at a time; none is selected at
		// start.
		ButtonGroup group = new ButtonGroup();
		group.add(startWhenAgentStart);
		group.add(onLowerCPU);
		group.add(startOnce);
		group.add(recurringSchedule);
		// The display order is recurring, one time, startup, CPU idle, regardless of creation
		// order.
		this.add(recurringSchedule);
		this.add(startOnce);
		this.add(startWhenAgentStart);
		this.add(onLowerCPU);
	}

	public JRadioButton getStartWhenAgentStart() {
		return startWhenAgentStart;
	}

	/**
	 * Each setter only replaces the field; the panel and the group still hold the button the
	 * constructor added.
	 */
	public void setStartWhenAgentStart(JRadioButton startWhenAgentStart) {
		this.startWhenAgentStart = startWhenAgentStart;
	}

	public JRadioButton getOnLowerCPU() {
		return onLowerCPU;
	}

	public void setOnLowerCPU(JRadioButton onLowerCPU) {
		this.onLowerCPU = onLowerCPU;
	}

	public JRadioButton getStartOnce() {
		return startOnce;
	}

	public void setStartOnce(JRadioButton startOnce) {
		this.startOnce = startOnce;
	}

	public JRadioButton getRecurringSchedule() {
		return recurringSchedule;
	}

	public void setRecurringSchedule(JRadioButton recurringSchedule) {
		this.recurringSchedule = recurringSchedule;
	}
}
