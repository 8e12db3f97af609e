// Stand-in for the outside library com.siggemannen.view: base dialog that closes with a return status.
package com.siggemannen.view;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

/**
 * The return status starts at 0 (cancel); OK closes with 1. Closing the window counts as cancel.
 */
public class ADialogView extends JDialog {

	private static final long serialVersionUID = 1L;

	private int returnStatus = 0;

	public ADialogView(Frame parent, boolean modal) {
		super(parent, modal);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				doClose(0);
			}
		});
	}

	public int getReturnStatus() {
		return returnStatus;
	}

	public void setReturnStatus(int returnStatus) {
		this.returnStatus = returnStatus;
	}

	/**
	 * Centres the dialog on the screen the parent is on; with no parent, on the default screen.
	 */
	public void centerOnCorrectScreen(Frame parent) {
		GraphicsConfiguration gc = parent != null ? parent.getGraphicsConfiguration()
				: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		Rectangle screen = gc.getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		int width = screen.width - insets.left - insets.right;
		int height = screen.height - insets.top - insets.bottom;
		setLocation(screen.x + insets.left + Math.max(0, (width - getWidth()) / 2),
				screen.y + insets.top + Math.max(0, (height - getHeight()) / 2));
	}

	public void addOKAction(AbstractButton button) {
		button.addActionListener(e -> doClose(1));
	}

	public void addCancelAction(AbstractButton button) {
		button.addActionListener(e -> doClose(0));
	}

	/**
	 * Sets the status, then hides and disposes the dialog. Subclasses may refuse to close by not
	 * calling this.
	 */
	protected void doClose(int retStatus) {
		returnStatus = retStatus;
		setVisible(false);
		dispose();
	}
}
