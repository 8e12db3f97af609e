// Stand-in for a class missing from RSyntaxTextArea (org.fife.ui.rsyntaxtextarea.focusabletip): a focusable tool-tip window for any component.
package org.fife.ui.rsyntaxtextarea.focusabletip;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;

/**
 * Like RSyntaxTextArea's FocusableTip, but for any component and a point in it: the tip (HTML
 * when it starts with &lt;html&gt;, otherwise plain text) shows in a small window below the point,
 * and the user can move into it, scroll, select and copy. It closes when the mouse leaves both the
 * component and the tip, on a click in the component, on Escape, or when the component goes away.
 */
public class FocusableComponentTip {

	private static final int MAX_WIDTH = 600;
	private static final int MAX_HEIGHT = 400;
	private static final int OFFSET_Y = 20;

	private final JComponent owner;
	private final HyperlinkListener hyperlinkListener;
	private URL imageBase;
	private JWindow window;
	private String text;

	public FocusableComponentTip(JComponent owner, HyperlinkListener hyperlinkListener) {
		this.owner = owner;
		this.hyperlinkListener = hyperlinkListener;
		owner.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				possiblyDisposeOfTipWindow();
			}

			@Override
			public void mouseExited(MouseEvent e) {
				disposeLaterUnlessMouseOver();
			}
		});
		owner.addHierarchyListener(e -> {
			if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !owner.isShowing()) {
				possiblyDisposeOfTipWindow();
			}
		});
	}

	/**
	 * Base for relative image paths in HTML tips (null for none).
	 */
	public void setImageBase(URL imageBase) {
		this.imageBase = imageBase;
	}

	/**
	 * Shows text at p (in the owner's coordinates). The same text already showing stays where it
	 * is; empty text closes the tip.
	 */
	public void toolTipRequested(Point p, String text) {
		if (text == null || text.isEmpty()) {
			possiblyDisposeOfTipWindow();
			return;
		}
		if (!owner.isShowing()) {
			return;
		}
		if (window != null && window.isVisible() && text.equals(this.text)) {
			return;
		}
		possiblyDisposeOfTipWindow();
		this.text = text;
		window = createWindow(text);
		Point screen = new Point(p);
		SwingUtilities.convertPointToScreen(screen, owner);
		Rectangle bounds = TipUtil.getScreenBoundsForPoint(screen.x, screen.y);
		int x = Math.max(bounds.x, Math.min(screen.x, bounds.x + bounds.width - window.getWidth()));
		int y = screen.y + OFFSET_Y;
		if (y + window.getHeight() > bounds.y + bounds.height) {
			y = Math.max(bounds.y, screen.y - window.getHeight() - 5);
		}
		window.setLocation(x, y);
		window.setVisible(true);
	}

	/**
	 * Closes the tip if one is showing; true when it did.
	 */
	public boolean possiblyDisposeOfTipWindow() {
		text = null;
		if (window == null) {
			return false;
		}
		window.dispose();
		window = null;
		return true;
	}

	private JWindow createWindow(String content) {
		Window ownerWindow = SwingUtilities.getWindowAncestor(owner);
		JWindow w = new JWindow(ownerWindow);
		w.setFocusableWindowState(true);

		boolean html = content.regionMatches(true, 0, "<html", 0, 5);
		JEditorPane pane = new JEditorPane(html ? "text/html" : "text/plain", "");
		TipUtil.tweakTipEditorPane(pane);
		Document doc = pane.getDocument();
		if (imageBase != null && doc instanceof HTMLDocument) {
			((HTMLDocument) doc).setBase(imageBase);
		}
		pane.setText(content);
		pane.setEditable(false);
		pane.setCaretPosition(0);
		pane.setBackground(TipUtil.getToolTipBackground());
		if (hyperlinkListener != null) {
			pane.addHyperlinkListener(hyperlinkListener);
		}

		JScrollPane scroll = new JScrollPane(pane);
		scroll.setBorder(BorderFactory.createEmptyBorder());
		Dimension pref = pane.getPreferredSize();
		if (pref.width > MAX_WIDTH) {
			pane.setSize(MAX_WIDTH, Short.MAX_VALUE);
			pref = new Dimension(MAX_WIDTH, pane.getPreferredSize().height);
		}
		int extra = pref.height > MAX_HEIGHT ? scroll.getVerticalScrollBar().getPreferredSize().width : 0;
		scroll.setPreferredSize(new Dimension(pref.width + extra + 4, Math.min(pref.height + 4, MAX_HEIGHT)));

		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(TipUtil.getToolTipBorder());
		panel.setBackground(TipUtil.getToolTipBackground());
		panel.add(scroll, BorderLayout.CENTER);
		w.setContentPane(panel);
		w.pack();

		MouseAdapter leave = new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				disposeLaterUnlessMouseOver();
			}
		};
		pane.addMouseListener(leave);
		panel.addMouseListener(leave);
		panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeTip");
		panel.getActionMap().put("closeTip", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				possiblyDisposeOfTipWindow();
			}
		});
		return w;
	}

	/**
	 * After a moment (so the mouse can cross from the component into the tip) closes the tip when
	 * the mouse is over neither.
	 */
	private void disposeLaterUnlessMouseOver() {
		JWindow current = window;
		if (current == null) {
			return;
		}
		Timer timer = new Timer(200, e -> {
			if (window != current) {
				return;
			}
			boolean overTip = current.getMousePosition(true) != null;
			boolean overOwner = owner.isShowing() && owner.getMousePosition(true) != null;
			if (!overTip && !overOwner) {
				possiblyDisposeOfTipWindow();
			}
		});
		timer.setRepeats(false);
		timer.start();
	}
}
