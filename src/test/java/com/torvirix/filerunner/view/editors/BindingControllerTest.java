/*
 * Checks the key-binding dialog end to end. Each test installs a fresh global Config, builds a
 * BindingController over a set of stub actions, and opens the dialog with present(). It finds the
 * BindingView among the showing dialogs and then drives it on the event thread with synthetic key
 * presses and button clicks. After Close, an empty invokeAndWait lets queued work finish before
 * the config's saved bindings, or ConfigHandler's lookup, are checked.
 */
package com.torvirix.filerunner.view.editors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torvirix.filerunner.action.FileRunnerAction;
import com.torvirix.filerunner.config.Config;
import com.torvirix.filerunner.config.ConfigHandler;
import com.torvirix.filerunner.core.CommandBinding;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BindingControllerTest {

	/**
	 * Each stub carries only an id and a default key stroke; running it does nothing.
	 */
	private static FileRunnerAction action(String id, KeyStroke key) {
		return new FileRunnerAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
			}

			@Override
			public String id() {
				return id;
			}

			@Override
			public KeyStroke getDefaultKeyStroke() {
				return key;
			}
		};
	}

	@Test
	void savedKeyStrokeEndsUpInTheConfig() throws Exception {
		Config config = new Config();
		ConfigHandler.setConfig(config);
		// A LinkedHashSet keeps the actions in the order they are added.
		Set<FileRunnerAction> actions = new LinkedHashSet<>();
		actions.add(action("copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK)));
		actions.add(action("find", KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK)));
		// Counts calls to the callback given to the controller; one save should call it exactly
		// once.
		AtomicInteger rebuilds = new AtomicInteger();
		JFrame frame = new JFrame();
		BindingController controller = new BindingController(actions, rebuilds::incrementAndGet, frame);

		BindingView view = present(controller);

		SwingUtilities.invokeAndWait(() -> {
			// the list is sorted by id, so "copy" is selected first; pick "find"
			view.commandList.setSelectedIndex(1);
			// The synthetic press stands for Ctrl+Shift+G typed into the binding field.
			press(view, KeyEvent.VK_G);
			view.saveButton.doClick();
			view.closeButton.doClick();
		});
		// This runs after anything that Close queued on the event thread, so the config is
		// complete when read.
		SwingUtilities.invokeAndWait(() -> { });

		Optional<CommandBinding> find = config.getBindings().stream().filter(b -> "find".equals(b.getCommandId())).findFirst();
		// Bindings are stored as KeyStroke text, where Ctrl+Shift+G reads "shift ctrl pressed G".
		assertEquals("shift ctrl pressed G", find.get().getBinding());
		Optional<CommandBinding> copy = config.getBindings().stream().filter(b -> "copy".equals(b.getCommandId())).findFirst();
		// copy was never edited, yet it is saved with its default Ctrl+C.
		assertEquals("ctrl pressed C", copy.get().getBinding());
		assertEquals(1, rebuilds.get());
		frame.dispose();
	}

	/** Opens the dialog and returns its view. */
	private static BindingView present(BindingController controller) throws Exception {
		// A one-element array lets the event-thread lambda hand the view back to this thread.
		BindingView[] view = new BindingView[1];
		SwingUtilities.invokeAndWait(() -> {
			controller.present();
			// Picks the showing dialog whose first content component is a BindingView; other
			// windows are skipped.
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof BindingView) {
					view[0] = (BindingView) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		});
		assertNotNull(view[0]);
		return view[0];
	}

	/** Sends Ctrl+Shift+key straight to the field's key listeners, whoever has the focus. */
	private static void press(BindingView view, int keyCode) {
		// A press event carries no character, so only the key code and the Ctrl and Shift masks
		// matter.
		KeyEvent press = new KeyEvent(view.bindingField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
				InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, keyCode, KeyEvent.CHAR_UNDEFINED);
		for (KeyListener l : view.bindingField.getKeyListeners()) {
			l.keyPressed(press);
		}
	}

	@Test
	void revertOnACommandWithoutSavedBindingKeepsItsDefault() throws Exception {
		Config config = new Config();
		ConfigHandler.setConfig(config);
		FileRunnerAction find = action("find", KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
		Set<FileRunnerAction> actions = new LinkedHashSet<>();
		actions.add(find);
		JFrame frame = new JFrame();
		BindingView view = present(new BindingController(actions, new AtomicInteger()::incrementAndGet, frame));

		SwingUtilities.invokeAndWait(() -> {
			// find has no saved binding, so Revert has nothing to go back to but its default.
			view.revertButton.doClick();
			view.saveButton.doClick();
			view.closeButton.doClick();
		});
		SwingUtilities.invokeAndWait(() -> { });

		// With a null second argument, the lookup must still return the action's own default
		// Ctrl+F.
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), ConfigHandler.getForCommand(find, null));
		frame.dispose();
	}

	@Test
	void editsAfterSaveAreDroppedOnCloseWithoutSave() throws Exception {
		Config config = new Config();
		ConfigHandler.setConfig(config);
		Set<FileRunnerAction> actions = new LinkedHashSet<>();
		actions.add(action("find", KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK)));
		JFrame frame = new JFrame();
		BindingView view = present(new BindingController(actions, new AtomicInteger()::incrementAndGet, frame));

		SwingUtilities.invokeAndWait(() -> {
			// G is pressed and saved; H is pressed after the save, and Close must drop it.
			press(view, KeyEvent.VK_G);
			view.saveButton.doClick();
			press(view, KeyEvent.VK_H);
			view.closeButton.doClick();
		});
		SwingUtilities.invokeAndWait(() -> { });

		// find is the only action, so its binding is the first and only entry.
		assertEquals("shift ctrl pressed G", config.getBindings().get(0).getBinding());
		frame.dispose();
	}
}
