/*
 * Builds the keyboard bindings panel and shows it in a non-modal dialog. The constructor puts the
 * search field at the top and the command list in the centre. Below the list it stacks the binding
 * row, the status line and the button row. present wraps the panel in a new dialog and remembers
 * that dialog. close disposes it, and does nothing if present was never called.
 */
package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.view.core.HintTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import org.jdesktop.swingx.JXList;

/**
 * Keyboard bindings window: a searchable list of commands, the key stroke of the selected one and
 * the buttons to clear, revert and save. BindingController wires the widgets.
 */
public class BindingView extends JPanel {

	final HintTextField searchField = new HintTextField();
	final JXList commandList = new JXList();
	final HintTextField bindingField = new HintTextField();
	final JButton clearBindingButton = new JButton("Clear");
	final JButton revertButton = new JButton("Revert");
	final JButton saveButton = new JButton("Save");
	final JButton closeButton = new JButton("Close");
	/**
	 * Starts as one space rather than empty text so the label keeps a line of height and the
	 * status row does not collapse while there is no message.
	 */
	final JLabel statusLabel = new JLabel(" ");

	/**
	 * Set by present and used by close; null until the view has been presented.
	 */
	private JDialog dialog;

	public BindingView() {
		super(new BorderLayout(0, 6));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		// Only one command can be selected at a time, so the binding row always refers to a single
		// command.
		commandList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		final JPanel bindingRow = new JPanel(new BorderLayout(6, 0));
		bindingRow.add(new JLabel("Binding"), BorderLayout.WEST);
		bindingRow.add(bindingField, BorderLayout.CENTER);
		bindingRow.add(clearBindingButton, BorderLayout.EAST);

		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		buttons.add(revertButton);
		buttons.add(saveButton);
		buttons.add(closeButton);

		final JPanel south = new JPanel();
		south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
		south.add(bindingRow);
		final JPanel statusRow = new JPanel(new BorderLayout());
		statusRow.add(statusLabel, BorderLayout.CENTER);
		south.add(statusRow);
		south.add(buttons);

		add(searchField, BorderLayout.NORTH);
		add(new JScrollPane(commandList), BorderLayout.CENTER);
		add(south, BorderLayout.SOUTH);
	}

	/**
	 * Shows the view in its own window over the parent. The listener hears when it closes.
	 */
	public void present(final WindowListener listener, final Frame parent) {
		// False makes the dialog non-modal, so present returns right after showing it instead of
		// blocking until the window closes.
		dialog = new JDialog(parent, "Keyboard bindings", false);
		// Disposing on close frees the window when the user closes it, and that also fires
		// windowClosed on the listener.
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.addWindowListener(listener);
		dialog.getContentPane().add(this);
		dialog.setSize(500, 600);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
	}

	public void close() {
		// Guards a close that comes before any present.
		if (dialog != null) {
			dialog.dispose();
		}
	}
}
