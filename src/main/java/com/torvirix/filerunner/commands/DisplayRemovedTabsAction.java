/*
 * Lists tabs that the script reporter still holds state for but that are missing from the tab
 * holder's history view, in a dialog with a list and a preview area. Selected tabs can be restored
 * through CardHolder.restore by the open button, a double-click or Enter, or dropped for good
 * through removeCompletely after a yes/no confirmation. Each selection change refreshes the
 * preview from the selected tab's content.
 */
package com.torvirix.filerunner.commands;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.core.CardHolder;
import com.torvirix.filerunner.core.Feedbacker;
import com.torvirix.filerunner.core.IFeedback;
import com.torvirix.filerunner.view.editors.FrozenTabsDialog;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.torvirix.filerunner.view.runners.SQLScriptReporter;
import com.torvirix.filerunner.view.runners.SQLScriptState;
import com.torvirix.filerunner.view.tabs.TabContent;
import com.torvirix.filerunner.view.tabs.TabRendererSupplier;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.ListSelectionModel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

@Singleton
public class DisplayRemovedTabsAction implements FileRunnerAction {

	@Inject
	@Named("mainFrame")
	private JFrame mainFrame;

	@Inject
	SQLScriptReporter reporter;
	@Inject
	CardHolder<TabContent> holder;

	
	/**
	 * Restores every selected tab, counting those for which restore returns null. Tabs that
	 * restored stay restored, but any failure shows a message and keeps the dialog open: one
	 * failure reads "Couldn't restore tab", three read "Couldn't restore 3 tabs". An empty
	 * selection does nothing.
	 */
	private void changeActiveTab(FrozenTabsDialog td) {
		List<TabContent> tc = td.getTabList().getSelectedValuesList();
		if (tc.size() > 0) {
			int failures = 0;
			for (TabContent t : tc) {
				if (holder.restore(t) == null)
					failures++;
			}
			if (failures > 0) {
				new Feedbacker("Couldn't restore " + ( failures > 1 ? (failures + " tabs") : "tab"), mainFrame).title("Error during restoring").messageType(Feedbacker.ButtonType.INFO).display();
				return;
			}
			td.setVisible(false);
			td.dispose();
		}
	}

	/**
	 * Only a FIRST (yes) answer removes anything; each tab leaves the holder and the list model,
	 * which actionPerformed installs as a DefaultListModel so the cast holds.
	 */
	private void removeActiveTabs(FrozenTabsDialog td) {
		List<TabContent> tc = td.getTabList().getSelectedValuesList();
		if (tc.size() > 0) {
			// confirm remove 
			if (new Feedbacker("Are you sure you want to remove the tab" + (tc.size() > 1 ? "s" : "") + "?", mainFrame).title("Confirm permanent deletion").messageType(Feedbacker.ButtonType.YES_NO).display() == IFeedback.IFeedbackResult.FIRST) {
				for (TabContent t : tc) {
					holder.removeCompletely(t);
					((DefaultListModel) td.getTabList().getModel()).removeElement(t);
				}
			}
		}
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// A tab qualifies when the reporter knows it and the holder's history view does not
		// contain it; contains relies on TabContent equality.
		List<TabContent> view = new ArrayList<>();
		List<TabContent> current = holder.historyView();
		Map<? extends TabContent, SQLScriptState> fullState = reporter.getFullState();
		for (TabContent tc : fullState.keySet()) {
			if (!current.contains(tc))
				view.add(tc);
		}
		
		FrozenTabsDialog td = new FrozenTabsDialog(mainFrame, false);
		td.setTitle("Removed tabs");
		td.getOpenTabButton().setText("Open tab(s)");
		td.getRemoveTabButton().setText("Remove tab(s)");
		td.getTabList().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		td.getTabList().setCellRenderer(TabRendererSupplier.get());
		DefaultListModel lm = new DefaultListModel<TabContent>();
		view.stream().forEachOrdered(lm::addElement);
		td.getTabList().setModel(lm);

		td.getTabList().addListSelectionListener(e1 -> {
			updatePreview(td);
		});
		td.getOpenTabButton().addActionListener(a -> changeActiveTab(td));
		td.getRemoveTabButton().addActionListener(a -> removeActiveTabs(td));
		
		td.getTabList().addMouseListener(new MouseAdapter() {
			public void mouseClicked(java.awt.event.MouseEvent e) {
				if (e.getClickCount() > 1) {
					changeActiveTab(td);
				}
			}
		});
		td.getTabList().addKeyListener(new KeyAdapter() {
			public void keyReleased(java.awt.event.KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					changeActiveTab(td);
				}
			}
		});
		
		
		td.centerOnCorrectScreen(mainFrame);
		td.setVisible(true);
	}

	/**
	 * With no selection, as after removing the selected tabs, the preview is emptied. Otherwise it
	 * falls back to "text/tsql" when the tab has no content type, and discards edits so undo in
	 * the preview cannot bring back an earlier tab's text.
	 */
	private void updatePreview(FrozenTabsDialog td) {
		TabContent tc = (TabContent) td.getTabList().getSelectedValue();

		RSyntaxTextArea preview = td.getPreview();
		TextPaneUtil.configureSyntaxTextArea(preview);

		if (tc == null) {
			preview.setText("");
			preview.setCaretPosition(0);
			return;
		}
		preview.setSyntaxEditingStyle(tc.getContentType() != null ? tc.getContentType() : "text/tsql");
		preview.setText(tc.getContent());
		preview.discardAllEdits();
		preview.setCaretPosition(0);
	}

	@Override
	public String id() {
		return "list-deleted-tabs";
	}
}
