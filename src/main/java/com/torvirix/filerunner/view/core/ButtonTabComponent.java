package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.view.tabs.ColorLabel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Tab header made of the given label and a small close button. The close button hands the tab's
 * current index to onClose; the owner removes the tab. The label carries the tab colour and the
 * running icon.
 */
public class ButtonTabComponent extends JPanel {

	private final JTabbedPane pane;
	private final JLabel label;
	private final Consumer<Integer> onClose;
	private Color labelBackground;

	public ButtonTabComponent(final JTabbedPane pane, final JLabel label, final Consumer<Integer> onClose) {
		super(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.pane = pane;
		this.label = label;
		this.onClose = onClose;
		setOpaque(false);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		add(label);
		add(new CloseButton());
		setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
	}

	public void setText(final String text) {
		label.setText(text);
	}

	/**
	 * Shown left of the title, e.g. the spinner of a running tab; null removes it.
	 */
	public void setIcon(final Icon icon) {
		label.setIcon(icon);
	}

	public void setLabelFont(final Font font) {
		label.setFont(font);
	}

	/**
	 * A ColorLabel shows the colour as a blob after the title, any other label as its background.
	 * Null removes the colour.
	 */
	public void setLabelBackground(final Color color) {
		this.labelBackground = color;
		if (label instanceof ColorLabel) {
			((ColorLabel) label).setColor(color);
		} else {
			label.setOpaque(color != null);
			label.setBackground(color);
		}
		label.repaint();
	}

	public Color getLabelBackground() {
		if (label instanceof ColorLabel) {
			return ((ColorLabel) label).getColor();
		}
		return labelBackground;
	}

	private class CloseButton extends JButton {

		private static final int SIZE = 15;

		CloseButton() {
			setPreferredSize(new Dimension(SIZE, SIZE));
			setToolTipText("Close tab");
			setUI(new BasicButtonUI());
			setContentAreaFilled(false);
			setFocusable(false);
			setBorder(BorderFactory.createEtchedBorder());
			setBorderPainted(false);
			setRolloverEnabled(true);
			addMouseListener(new MouseAdapter() {
				@Override
				public void mouseEntered(MouseEvent e) {
					setBorderPainted(true);
				}

				@Override
				public void mouseExited(MouseEvent e) {
					setBorderPainted(false);
				}
			});
			addActionListener(e -> {
				int index = pane.indexOfTabComponent(ButtonTabComponent.this);
				if (index != -1) {
					onClose.accept(index);
				}
			});
		}

		@Override
		public void updateUI() {
			// keeps the plain look set in the constructor
		}

		@Override
		protected void paintComponent(final Graphics g) {
			super.paintComponent(g);
			final Graphics2D g2 = (Graphics2D) g.create();
			try {
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g2.setStroke(new BasicStroke(2));
				g2.setColor(getModel().isRollover() ? Color.RED.darker() : Color.DARK_GRAY);
				final int delta = 5;
				g2.drawLine(delta, delta, getWidth() - delta - 1, getHeight() - delta - 1);
				g2.drawLine(getWidth() - delta - 1, delta, delta, getHeight() - delta - 1);
			} finally {
				g2.dispose();
			}
		}
	}
}
