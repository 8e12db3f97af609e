/*
 * Polls every monitored server for its activities and merges the results into a shared table
 * model. A single scheduler thread runs update at the effective poll interval and checkDecay at a
 * quarter of the decay time; queries run on a work-stealing pool, and all model changes are posted
 * to the Swing thread. Rows that vanish from a server's result are quarantined and removed once
 * the decay time has passed. Changing the servers, the default rate or the decay time reschedules
 * both tasks.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;
import com.torvirix.filerunner.core.DateUtils;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

public class ActivityHandler implements Closeable {

	private final ActivityTableModel model;

	/**
	 * Times in milliseconds; effectivePollTime is the tick shared by all servers, derived from
	 * each server's own rate.
	 */
	private int pollTime, effectivePollTime, decayTime;

	private final List<Monitorer> monitorers = new CopyOnWriteArrayList<>();

	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private final ExecutorService ex = Executors.newWorkStealingPool();

	private ScheduledFuture future, futureX;

	private long executionTime;

	ActivityHandler(ActivityTableModel model, List<ServerMonitor> list, int pollTime, int decayTime) {
		this.model = model;
		this.pollTime = pollTime;
		this.effectivePollTime = pollTime;
		this.decayTime = decayTime;

		setMonitorServers(list);

		reschedule();

	}

	public void setMonitorServers(List<ServerMonitor> dbs) {
		for (ServerMonitor mon : dbs) {
			// The incoming refresh rate is multiplied by 1000 into a copy, so the stored rate is
			// in the same milliseconds as the poll times.
			ServerMonitor newServer = new ServerMonitor(mon.getServer());
			if (mon.getRefreshRate() != null)
				newServer.setRefreshRate(mon.getRefreshRate() * 1000);
			newServer.setMonitor(mon.isMonitor());

			Optional<Monitorer> s = monitorers.stream()
					.filter(monitor -> monitor.server.getServer().equals(newServer.getServer())).findFirst();
			if (s.isPresent()) {
				Monitorer m = s.get();
				// Turning monitoring off for a known server quarantines all of its rows, since an
				// empty result matches none of them.
				if (m.server.isMonitor() && !newServer.isMonitor())
					updateDb(mon.getServer(), Collections.emptyList());
				m.server = newServer;
				continue;
			}

			// A monitorer is added only when a runner supplier exists for the server's provider.
			Runners.getFromProvider(mon.getServer().getDatabaseProvider())
					.ifPresent(p -> monitorers.add(new Monitorer(newServer, p.supplier.apply(mon.getServer()))));
		}
		if (future != null)
			reschedule();
	}

	public void stopActivity(Activity... acs) {
		for (Activity ac : acs) {
			for (Monitorer m : monitorers) {
				if (m.server.getServer().equals(ac.getServer())) {
					m.runner.stopActivity(ac);
					break;
				}
			}
		}
	}

	private class Monitorer {
		private ServerMonitor server;
		private LocalDateTime lastCheck;
		private final IRunner runner;

		Monitorer(ServerMonitor server, IRunner runner) {
			this.server = server;
			this.runner = runner;
		}

		/**
		 * Fires immediately on the first call, then once the poll time minus 200 ms has passed, so
		 * a tick that arrives slightly early still counts.
		 */
		boolean fireTime(int effectivePollTime) {
			if (!server.isMonitor())
				return false;
			if (lastCheck == null) {
				lastCheck = DateUtils.getTimeAtUTC();
				return true;
			}
			int pollTime = (server.getRefreshRate() != null && server.getRefreshRate() > 0) ? server.getRefreshRate()
					: effectivePollTime;
			if (DateUtils.isOlderThan(lastCheck, pollTime - 200)) {
				lastCheck = DateUtils.getTimeAtUTC();
				return true;
			}
			return false;
		}
	}

	private void reschedule() {
		if (future != null)
			future.cancel(false);
		if (futureX != null)
			futureX.cancel(false);
		if ((++executionTime) % 1000 == 0)
			System.gc();
		this.effectivePollTime = getEffectivePollTime();
		future = scheduler.scheduleWithFixedDelay(this::update, 0, effectivePollTime, TimeUnit.MILLISECONDS);
		// decayTime must be at least 4, or the quarter delay becomes 0 and scheduleWithFixedDelay
		// rejects it.
		futureX = scheduler.scheduleWithFixedDelay(this::checkDecay, 0, decayTime / 4, TimeUnit.MILLISECONDS);
	}

	/**
	 * Rounds each rate down to 100 ms, skips rates that round to 0, and returns the largest
	 * multiple of 100 dividing all of them, with 500 as the floor. For example, rates 3000 and
	 * 4500 give 1500, while 1500 and 2000 give 500.
	 */
	private int getEffectivePollTime() {
		int min = Integer.MAX_VALUE;

		List<Integer> values = new ArrayList<>();

		for (Monitorer mon : monitorers) {
			ServerMonitor m = mon.server;
			int val = (m.getRefreshRate() != null && m.getRefreshRate() > 0) ? m.getRefreshRate() : pollTime;
			val = (val / 100) * 100;
			if (val == 0)
				continue;
			min = Math.min(min, val);
			values.add(val);
		}

		if (min == Integer.MAX_VALUE)
			return pollTime;

		if (min <= 500)
			return 500;

		int gcd = 0;
		for (int i = min / 100; i > 0; i--) {
			boolean allGood = true;
			for (Integer ix : values) {
				if (ix % (i * 100) != 0) {
					allGood = false;
					break;
				}
			}
			if (allGood) {
				gcd = i * 100;
				break;
			}
		}

		return gcd > 0 ? gcd : 1000;
	}

	private void update() {
		for (Monitorer mon : monitorers) {
			if (!mon.fireTime(pollTime))
				continue;
			IRunner r = mon.runner;
			// The query runs off the scheduler thread, and only the model update is posted to the
			// Swing thread.
			ex.execute(() -> r.getActivities(x -> {
				SwingUtilities.invokeLater(() -> updateDb(r.getDatabase(), x));
			}));
		}
	}

	private void checkDecay() {
		if (model.getRowCount() == 0)
			return;
		SwingUtilities.invokeLater(() -> {
			// Walks backwards so that removing a row does not shift the rows still to be checked.
			for (int i = model.getRowCount() - 1; i >= 0; i--) {
				ActivityProcess acp = model.getValueAt(i);
				if (acp.isQuarantine()) {
					LocalDateTime time = acp.quarantineTime();
					if (time != null)
						if (DateUtils.isOlderThan(time, decayTime))
							model.removeRow(i);
				}
			}
		});
	}

	/**
	 * Each polled activity that continues an existing row updates that row and is removed from the
	 * list; rows left unmatched are quarantined once, keeping their first quarantine time.
	 * Whatever remains in the list is inserted as new rows, so the list passed in must be mutable
	 * whenever it can match.
	 */
	private void updateDb(Database d, List<Activity> activities) {
		for (int i = model.getRowCount() - 1; i >= 0; i--) {
			ActivityProcess acp = model.getValueAt(i);
			Activity ac = acp.getActivity();

			if (ac.getServer().equals(d)) {
				boolean changed = false;
				for (int j = activities.size() - 1; j >= 0; j--) {
					Activity acx = activities.get(j);
					if (acx.isContinuationOf(ac)) {
						activities.remove(j);
						acp.update(acx);
						model.replaceRow(i, acp);
						changed = true;
						break;
					}
				}
				if (!changed) {
					if (!acp.isQuarantine()) {
						acp.quarantine();
						model.replaceRow(i, acp);
					}
				}
			}
		}

		model.insertRows(activities.stream().map(ActivityProcess::new).collect(Collectors.toList()));
	}

	public void setDefaultRate(int i) {
		pollTime = i;
		reschedule();
	}

	/**
	 * IOExceptions from closing runners are ignored so every runner gets closed; both executors
	 * are stopped and the table is emptied.
	 */
	@Override
	public void close() {
		for (Monitorer mon : monitorers) {
			try {
				IRunner r = mon.runner;
				if (r != null)
					r.close();
			} catch (IOException e) {
			}
		}
		ex.shutdownNow();
		scheduler.shutdownNow();
		future = futureX = null;
		monitorers.clear();
		model.setRows(Collections.emptyList());
	}

	public void changeDecayRate(int i) {
		decayTime = i;
		reschedule();
	}

}
