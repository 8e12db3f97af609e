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
		Set<FileRunnerAction> actions = new LinkedHashSet<>();
		actions.add(action("copy", KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK)));
		actions.add(action("find", KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK)));
		AtomicInteger rebuilds = new AtomicInteger();
		JFrame frame = new JFrame();
		BindingController controller = new BindingController(actions, rebuilds::incrementAndGet, frame);

		BindingView[] view = new BindingView[1];
		SwingUtilities.invokeAndWait(() -> {
			controller.present();
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof BindingView) {
					view[0] = (BindingView) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
		});
		assertNotNull(view[0]);

		SwingUtilities.invokeAndWait(() -> {
			// the list is sorted by id, so "copy" is selected first; pick "find"
			view[0].commandList.setSelectedIndex(1);
			KeyEvent press = new KeyEvent(view[0].bindingField, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_G, KeyEvent.CHAR_UNDEFINED);
			// straight to the field's key listeners, whoever has the focus
			for (KeyListener l : view[0].bindingField.getKeyListeners()) {
				l.keyPressed(press);
			}
			view[0].saveButton.doClick();
			view[0].closeButton.doClick();
		});
		SwingUtilities.invokeAndWait(() -> { });

		Optional<CommandBinding> find = config.getBindings().stream().filter(b -> "find".equals(b.getCommandId())).findFirst();
		assertEquals("shift ctrl pressed G", find.get().getBinding());
		Optional<CommandBinding> copy = config.getBindings().stream().filter(b -> "copy".equals(b.getCommandId())).findFirst();
		assertEquals("ctrl pressed C", copy.get().getBinding());
		assertEquals(1, rebuilds.get());
		frame.dispose();
	}
}
