/*
 * Lets the user pick two texts in two steps and then compares them. Each pick stores, in its own
 * text field, a value chosen by StringUtils.isBlank from the selected script's value and the
 * current editor text. The second pick reads the first pick's stored text and, when it is set,
 * opens a diff window and starts the comparison at once.
 */
package com.torvirix.filerunner.commands.diff;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.JMemoryFrame;
import com.torvirix.filerunner.view.RunnerModel;
import com.siggemannen.datacomparer.DiffViewer;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

public class DiffPickAction implements ActionListener {
	/**
	 * Null until actionPerformed first runs; replaced on every later pick.
	 */
	private String text;

	private RunnerModel model;

	private IEditorManager manager;

	public DiffPickAction(RunnerModel model, IEditorManager manager) {
		this.model = model;
		this.manager = manager;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		this.text = StringUtils.isBlank((String) model.getSelectedScript().getValue(), this.manager.getCurrentText());
	}

	public String getText() {
		return text;
	}

	@Singleton
	public static class DiffPickFirstAction extends DiffPickAction implements FileRunnerAction {

		@Inject
		public DiffPickFirstAction(RunnerModel model, IEditorManager manager) {
			super(model, manager);
		}

		@Override
		public String id() {
			return "diff-pick-first";
		}
	}
	
	@Singleton
	public static class DiffPickSecondAction extends DiffPickAction implements FileRunnerAction {
		/**
		 * Guice injects the singleton first-pick action, so this reads whatever the first-pick
		 * command last stored; that text stays set, so repeated second picks compare against the
		 * same first pick.
		 */
		private DiffPickFirstAction diffFirstAction;
		
		@Inject
		public DiffPickSecondAction(RunnerModel model, IEditorManager manager, DiffPickFirstAction diffFirstAction) {
			super(model, manager);
			this.diffFirstAction = diffFirstAction;
		}
		@Override
		public void actionPerformed(ActionEvent e) {
			super.actionPerformed(e);
			// Without a first pick no window opens, but this pick's own text is still stored by
			// the call above.
			if (this.diffFirstAction.getText() != null) {
				JMemoryFrame jf = new JMemoryFrame("Diff view", "diff-main-window");
				String f1 = diffFirstAction.getText();
				String f2 = this.getText();
				
				DiffViewer dv = new DiffViewer(jf.getContentPane(), new String[] { f1, f2 });
				if (!jf.isSizeSetFromSettings()) {
					jf.setPreferredSize(new Dimension(640, 480));
					jf.pack();
				}
				jf.setLocationRelativeTo(null);
				jf.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				jf.setVisible(true);
				// Fires the viewer's own diff action with the incoming event once the window is
				// shown, so the differences appear without another click.
				dv.getDiffAction().actionPerformed(e);
			}
		}

		@Override
		public String id() {
			return "diff-pick-second";
		}
	}
}
