/*
 * Implements a Ctrl+Tab switcher driven by one key listener attached to the tab pane, the
 * side-panel components, every editor added later and the dialog itself. Ctrl then Tab fills the
 * dialog's list from the holder's history and shows a preview. Further Tab or Shift+Tab presses
 * move the selection, and releasing Ctrl makes the selected entry current. Focus or state changes
 * of the main frame, and focus loss of the dialog, reset the state and hide the dialog.
 */
package com.torvirix.filerunner.view.tabs;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torvirix.filerunner.core.CardHolder;
import com.torvirix.filerunner.core.LowLevelKeyListener;
import com.torvirix.filerunner.view.IEditorManager;
import com.torvirix.filerunner.view.RunnerView;
import com.torvirix.filerunner.view.editors.TabsDialog;
import com.torvirix.filerunner.view.rsyntaxtextarea.TextPaneUtil;
import com.siggemannen.view.DnDTabbedPane;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.event.WindowStateListener;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.ListSelectionModel;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.jdesktop.swingx.JXList;

@Singleton
public class TabManagerSwitcher implements LowLevelKeyListener.LowLevelKeyEventListener, WindowFocusListener,
		WindowStateListener, ITabManagerSwitcher {
	/**
	 * 0 is idle, 1 means Ctrl was pressed and Tab is awaited, and 2 means the dialog was filled
	 * and shown. Only pressed raises it, while released and cleanUpWindow set it back to 0.
	 */
	private int state;
	/**
	 * @wbp.nonvisual location=269,101
	 */
	private final TabsDialog tabsDialog;

	/**
	 * Rebuilt each time the dialog opens, and prevLine and nextLine use its size to wrap around.
	 */
	private DefaultListModel listModel;
	private final LowLevelKeyListener keyListener;
	private final CardHolder<TabContent> holder;
	private final IEditorManager manager;

	@Inject
	public TabManagerSwitcher(@Named("mainTab") final DnDTabbedPane tabbedPane,
			final CardHolder<TabContent> holder, final RunnerView view, @Named("mainFrame") final JFrame mainFrame,
			final IEditorManager manager) {
		state = 0;
		this.holder = holder;
		this.keyListener = new LowLevelKeyListener();
		keyListener.addListener(this);
		this.manager = manager;
		/* Register to mainFrames window state changes */
		mainFrame.addWindowFocusListener(this);
		mainFrame.addWindowStateListener(this);
		/* Register to tab related components */
		register(view.getPanel().getCheckBoxTree(), tabbedPane, view.getPanel().getDatabaseCombobox(), view.getPanel()
				.getRecentList(), view.getPanel().getFilterRecents());
		// Editors created later also get the listener, so the shortcut works while their text area
		// has focus.
		manager.addContentEditorListener(new TabContentEditorListener() {
			@Override
			public void editorAdded(final TabContent tc, final RSyntaxTextArea rx) {
				TabManagerSwitcher.this.register(manager.getAreaForContent(tc));
			}
		});
		this.tabsDialog = new TabsDialog(mainFrame, true);
		tabsDialog.getPreview().getDocument().putProperty("multiByte", Boolean.TRUE);
		tabsDialog.getTabList().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tabsDialog.getTabList().addKeyListener(keyListener);
		// With focus traversal keys disabled, Tab presses reach the key listener instead of moving
		// focus.
		tabsDialog.setFocusTraversalKeysEnabled(false);
		tabsDialog.getTabList().setFocusTraversalKeysEnabled(false);
		tabsDialog.addKeyListener(keyListener);
		tabsDialog.addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowLostFocus(final WindowEvent e) {
				TabManagerSwitcher.this.cleanUpWindow();
			}

			@Override
			public void windowGainedFocus(final WindowEvent e) {

			}
		});

	}

	@Override
	public void register(final Component... comp) {
		for (final Component c : comp) {
			c.addKeyListener(keyListener);
		}
	}

	@Override
	public void unregister(final Component comp) {
		comp.removeKeyListener(keyListener);
	}

	@Override
	public boolean released(LowLevelKeyListener.ILowLevelKeyReleasedEvent event) {
		// Acts only on a release once Ctrl is no longer held, so releasing Tab while Ctrl is still
		// down changes nothing.
		if (!event.isCtrlPressed() && state > 0) {
			if (tabsDialog.isVisible() && state > 1) {
				// The selection is read before cleanUpWindow hides the dialog.
				final TabContent tc = (TabContent) tabsDialog.getTabList().getSelectedValue();
				this.cleanUpWindow();
				if (tc != null) {
					holder.current(tc);
				}

			}
			// Also covers Ctrl pressed and released without Tab, where no dialog was shown.
			state = 0;
			this.cleanUpWindow();
			return false;
		}
		return false;
	}

	@Override
	public boolean pressed(LowLevelKeyListener.ILowLevelKeyPressedEvent event) {
		switch (state) {
		case 0:
			if (isCtrl(event.keyPressed())) {

				state = 1;

			}
			break;
		case 1:
			if (isTab(event.keyPressed())) {
				final List<TabContent> view = holder.historyView();
				// With no history there is nothing to switch to, so the state machine returns to
				// idle.
				if (view.size() == 0) {
					state = 0;
					return true;
				}

				tabsDialog.getTabList().setCellRenderer(TabRendererSupplier.get());

				listModel = new DefaultListModel();
				view.stream().forEachOrdered(listModel::addElement);
				tabsDialog.getTabList().setModel(listModel);
				// The preselected entry is the holder's next tab in the cycle, so a single
				// Ctrl+Tab followed by releasing Ctrl switches to it.
				tabsDialog.getTabList().setSelectedValue(holder.getNextInCycle(), true);
				state = 2;
				updatePreview();
				tabsDialog.setVisible(true);
				return false;
			}
			break;
		case 2:

			if (event.isTabPressed()) {
				if (event.isShiftPressed()) {
					prevLine();
				} else {
					nextLine();
				}
				return false;
			}

		}
		return false;
	}

	private void prevLine() {
		final JXList tabList = tabsDialog.getTabList();
		int idx = tabList.getSelectedIndex();
		idx -= 1;

		// Wraps to the last entry: with three entries, moving up from index 0 gives -1 and then 2.
		if (idx < 0) {
			idx = listModel.size() - 1;
		}

		tabList.setSelectedIndex(idx);
		tabList.ensureIndexIsVisible(idx);
		updatePreview();
	}

	private void nextLine() {
		final JXList tabList = tabsDialog.getTabList();
		int idx = tabList.getSelectedIndex();
		idx += 1;
		// Wraps to the first entry: with three entries, moving down from index 2 gives 3, which
		// equals the size, so the index becomes 0.
		if (idx == listModel.getSize()) {
			idx = 0;
		}
		tabList.setSelectedIndex(idx);
		tabList.ensureIndexIsVisible(idx);
		updatePreview();
	}

	private void updatePreview() {
		final TabContent tc = (TabContent) tabsDialog.getTabList().getSelectedValue();
		final RSyntaxTextArea prev = tabsDialog.getPreview();
		TextPaneUtil.configureSyntaxTextArea(prev);
		prev.setHighlightCurrentLine(true);

		prev.setSyntaxEditingStyle(tc.getContentType() != null ? tc.getContentType() : "text/tsql");
		prev.setText(tc.getContent());
		// Clears the undo history so the preview's setText cannot be undone.
		prev.discardAllEdits();
		if (prev.getDocument().getLength() <= 0) {
			return;
		}
		// The preview caret follows the tab's live editor but is clamped to the last character, so
		// in a 10-character document a caret at 10 becomes 9.
		final int caretPosition = manager.getAreaForContent(tc).getCaretPosition();
		if (caretPosition < prev.getDocument().getLength()) {
			prev.setCaretPosition(caretPosition);
		} else {
			prev.setCaretPosition(prev.getDocument().getLength() - 1);
		}
	}

	private boolean isTab(final String key) {
		return "Tab".equals(key);
	}

	private boolean isCtrl(final String key) {
		return "Ctrl".equals(key);
	}

	@Override
	public void windowGainedFocus(final WindowEvent e) {
		this.cleanUpWindow();
	}

	private void cleanUpWindow() {
		state = 0;

		if (tabsDialog.isVisible()) {
			tabsDialog.setVisible(false);
		}
	}

	@Override
	public void windowLostFocus(final WindowEvent e) {
		// While the dialog is open (state 2), focus loss of the main frame keeps it open, and in
		// any other state the switcher resets.
		if (state != 2) {
			this.cleanUpWindow();
		}
	}

	@Override
	public void windowStateChanged(final WindowEvent e) {
		this.cleanUpWindow();
	}

}
