// Stand-in for the outside library com.siggemannen.view.multiple: a window that runs queued background jobs one after another and lists them.
package com.siggemannen.view.multiple;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.siggemannen.view.TaskProgressPanel;
import com.siggemannen.view.UIOptionSupplier;
import com.siggemannen.view.UITask;

/**
 * attachJob queues a job and returns at once; jobs run one at a time, in the order attached. Each
 * job gets a row with its progress and a cancel button, which shows how it ended. Results and
 * errors go to the job's own callbacks on the event thread.
 */
public class MultipleUIBackgroundRunner extends JDialog {

	private static final long serialVersionUID = 1L;

	private final transient ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "MultipleUIBackgroundRunner");
		t.setDaemon(true);
		return t;
	});
	private final JPanel jobs = new JPanel();
	private int jobCount;

	public MultipleUIBackgroundRunner(JFrame owner) {
		super(owner, "Background jobs", false);
		jobs.setLayout(new BoxLayout(jobs, BoxLayout.Y_AXIS));
		JPanel top = new JPanel(new BorderLayout());
		top.add(jobs, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(top);
		scroll.setPreferredSize(new Dimension(450, 300));
		getContentPane().add(scroll, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton("Close");
		close.addActionListener(e -> setVisible(false));
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(owner);
	}

	public <T> void attachJob(UIOptionSupplier<T> job) {
		UITask<T> task = UITask.of(job);
		TaskProgressPanel[] row = new TaskProgressPanel[1];
		SwingUtilities.invokeLater(() -> row[0] = addRow(task));
		queue.execute(() -> {
			CountDownLatch finished = new CountDownLatch(1);
			if (task.getProgress().isCancelled()) {
				SwingUtilities.invokeLater(() -> row[0].setFinished("Cancelled"));
				return;
			}
			task.start(() -> {
				row[0].setFinished(task.getProgress().isCancelled() ? "Cancelled" : "Finished");
				finished.countDown();
			});
			try {
				finished.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
	}

	private TaskProgressPanel addRow(UITask<?> task) {
		jobCount++;
		String title = task.getTitle() != null ? task.getTitle() : "Job " + jobCount;
		TaskProgressPanel row = new TaskProgressPanel(task, null, null, null);
		row.setBorder(BorderFactory.createTitledBorder(title));
		jobs.add(row);
		jobs.add(Box.createVerticalStrut(5));
		jobs.revalidate();
		jobs.repaint();
		return row;
	}
}
