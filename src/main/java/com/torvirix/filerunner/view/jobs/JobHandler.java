package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.view.activity.ObjectMonitor;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

/**
 * Keeps the job manager's rows up to date: each watched server's jobs are loaded again when its
 * refresh rate has passed, and the server's rows are replaced with them on the Swing thread.
 */
public class JobHandler implements Closeable {

	/**
	 * Milliseconds between checks of which servers are due.
	 */
	private static final int TICK = 250;

	private final JobViewModel model;
	/**
	 * Milliseconds between loads of a server without a rate of its own.
	 */
	private final int refreshRate;
	private final List<Watched> watched = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private final ExecutorService loaders = Executors.newCachedThreadPool();
	private volatile boolean closed;

	public JobHandler(JobViewModel model, List<ObjectMonitor<IJobServer>> servers, int refreshRate, int initialDelay) {
		this.model = model;
		this.refreshRate = refreshRate;
		setMonitorServers(servers);
		scheduler.scheduleWithFixedDelay(this::update, initialDelay, TICK, TimeUnit.MILLISECONDS);
	}

	/**
	 * Takes the servers to watch from now on. Rows of servers that are gone or no longer watched
	 * are removed.
	 */
	public void setMonitorServers(List<ObjectMonitor<IJobServer>> servers) {
		List<Watched> next = new ArrayList<>();
		for (ObjectMonitor<IJobServer> monitor : servers) {
			Watched w = watched.stream().filter(o -> o.server.equals(monitor.getObject())).findFirst().orElse(null);
			if (w == null) {
				w = new Watched();
			}
			w.server = monitor.getObject();
			w.monitor = monitor.isMonitor();
			// A server's own rate is in seconds.
			w.interval = monitor.getRefreshRate() != null && monitor.getRefreshRate() > 0 ? monitor.getRefreshRate() * 1000L : refreshRate;
			next.add(w);
		}
		for (Watched old : watched) {
			if (!next.contains(old)) {
				updateRows(old.server, Collections.emptyList());
			}
		}
		watched.clear();
		watched.addAll(next);
		for (Watched w : next) {
			if (!w.monitor) {
				updateRows(w.server, Collections.emptyList());
			}
		}
	}

	private void update() {
		long now = System.currentTimeMillis();
		for (Watched w : watched) {
			if (!w.monitor || w.loading || now - w.lastLoad < w.interval) {
				continue;
			}
			w.loading = true;
			w.lastLoad = now;
			IJobServer server = w.server;
			loaders.execute(() -> {
				try {
					// A load that ends after its server was dropped or switched off adds no rows.
					server.getJobs(jobs -> {
						if (w.monitor && watched.contains(w)) {
							updateRows(server, jobs);
						}
					});
				} finally {
					w.loading = false;
				}
			});
		}
	}

	/**
	 * Replaces the server's rows in place, so the rows of jobs that are still there keep their
	 * position and selection.
	 */
	private void updateRows(IJobServer server, List<IJob> jobs) {
		SwingUtilities.invokeLater(() -> {
			if (closed) {
				return;
			}
			Map<String, IJob> fresh = new LinkedHashMap<>();
			jobs.forEach(job -> fresh.put(job.getId(), job));
			for (int i = model.getRowCount() - 1; i >= 0; i--) {
				IJob row = model.getValueAt(i);
				if (server.equals(row.getJobServer())) {
					IJob job = fresh.remove(row.getId());
					if (job == null) {
						model.removeRow(i);
					} else {
						model.replaceRow(i, job);
					}
				}
			}
			model.insertRows(new ArrayList<>(fresh.values()));
		});
	}

	@Override
	public void close() {
		closed = true;
		scheduler.shutdownNow();
		loaders.shutdownNow();
		watched.clear();
	}

	private static class Watched {
		private volatile IJobServer server;
		private volatile boolean monitor;
		private volatile long interval;
		private volatile long lastLoad;
		private volatile boolean loading;
	}
}
