package com.torvirix.filerunner.view.rsyntaxtextarea;

import com.torvirix.filerunner.view.rsyntaxtextarea.completion.IPopupAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * A small tip-like window under the mouse listing actions, each run by a click; the default action
 * is shown in bold. Like RSTA's focusable tip it does not take the keyboard focus, so the editor
 * keeps receiving the key release that closes it. getTipVisibleBounds is the area (in text area
 * coordinates) the mouse may move in without leaving the popup.
 */
public class GenericPopup extends JWindow {
    private static final int MARGIN = 15;

    private final RSyntaxTextArea textArea;
    private final Runnable onClose;
    private final JPanel items = new JPanel(new GridLayout(0, 1));
    private Rectangle tipVisibleBounds;
    private boolean closed;

    public GenericPopup(Window owner, RSyntaxTextArea textArea, String title, Runnable onClose) {
        super(owner);
        this.textArea = textArea;
        this.onClose = onClose;
        setFocusableWindowState(false);

        Color background = UIManager.getColor("ToolTip.background");
        JPanel cp = new JPanel(new BorderLayout());
        cp.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.GRAY),
                BorderFactory.createEmptyBorder(2, 4, 2, 4)));
        JLabel titleLabel = new JLabel(title);
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        cp.add(titleLabel, BorderLayout.PAGE_START);
        items.setOpaque(false);
        cp.add(items, BorderLayout.CENTER);
        if (background != null)
            cp.setBackground(background);
        setContentPane(cp);
    }

    /**
     * Also places the popup below the line under the mouse.
     */
    public void setContents(List<IPopupAction> actions) {
        items.removeAll();
        for (IPopupAction action : actions) {
            JButton button = new JButton(action.getName());
            button.setHorizontalAlignment(JButton.LEFT);
            button.setMargin(new Insets(1, 2, 1, 2));
            button.setBorderPainted(false);
            button.setContentAreaFilled(false);
            button.setFocusable(false);
            button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            if (action.isDefaultAction())
                button.setFont(button.getFont().deriveFont(Font.BOLD));
            button.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    button.setContentAreaFilled(true);
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    button.setContentAreaFilled(false);
                }
            });
            button.addActionListener(e -> action.getAction().run());
            items.add(button);
        }
        pack();
        placeBelowMouse();
    }

    public void addKeyboardReleaseListener(KeyListener listener) {
        addKeyListener(listener);
        getContentPane().addKeyListener(listener);
    }

    public Rectangle getTipVisibleBounds() {
        return tipVisibleBounds;
    }

    /**
     * Runs the close callback once.
     */
    @Override
    public void dispose() {
        if (!closed) {
            closed = true;
            onClose.run();
        }
        super.dispose();
    }

    private void placeBelowMouse() {
        Point p = textArea.getMousePosition();
        if (p == null) {
            PointerInfo pointer = MouseInfo.getPointerInfo();
            p = pointer != null ? pointer.getLocation() : new Point();
            SwingUtilities.convertPointFromScreen(p, textArea);
        }
        int y = p.y + MARGIN;
        try {
            Rectangle2D line = textArea.modelToView2D(textArea.viewToModel2D(p));
            if (line != null)
                y = (int) (line.getY() + line.getHeight());
        } catch (BadLocationException e) {
            // keeps the fixed distance below the mouse
        }
        Point location = new Point(p.x, y);
        SwingUtilities.convertPointToScreen(location, textArea);
        // Kept on the screen of the text area.
        Rectangle screen = textArea.getGraphicsConfiguration() != null ? textArea.getGraphicsConfiguration().getBounds() : null;
        if (screen != null) {
            location.x = Math.max(screen.x, Math.min(location.x, screen.x + screen.width - getWidth()));
            location.y = Math.max(screen.y, Math.min(location.y, screen.y + screen.height - getHeight()));
        }
        setLocation(location);

        Rectangle r = getBounds();
        Point origin = r.getLocation();
        SwingUtilities.convertPointFromScreen(origin, textArea);
        tipVisibleBounds = new Rectangle(origin.x, origin.y - MARGIN, r.width, r.height + MARGIN * 2);
    }
}
