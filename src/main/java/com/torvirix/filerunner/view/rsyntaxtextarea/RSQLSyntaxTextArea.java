package com.torvirix.filerunner.view.rsyntaxtextarea;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.Highlighter.Highlight;
import javax.swing.text.JTextComponent;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.focusabletip.FocusableTip;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SQL editor. Besides the RSyntaxTextArea behaviour it has a column selection: dragging with
 * Alt held marks the same columns on every line, and typing, deleting, pasting and case changes
 * then act on each line (see TextPaneUtil.replaceColumnSelection). Copy, cut and paste keep the
 * line endings of the text and honour the "use whole line on copy/paste if empty" preference
 * (RTATextTransferHandlerWithNewLines).
 */
public class RSQLSyntaxTextArea extends RSyntaxTextArea {

	private static final Logger LOGGER = LoggerFactory.getLogger(RSQLSyntaxTextArea.class);

	/**
	 * Where an Alt drag started; null when no column drag is going on.
	 */
	private Point columnDragStart;

	public RSQLSyntaxTextArea() {
		this("", "text/tsql");
	}

	/**
	 * A tab without a content type holds T-SQL, as everywhere else in the program.
	 */
	public RSQLSyntaxTextArea(final String text, final String syntaxStyle) {
		super();
		setSyntaxEditingStyle(syntaxStyle != null ? syntaxStyle : "text/tsql");
		setTransferHandler(new RTATextTransferHandlerWithNewLines(null, null));
		// RSyntaxTextArea binds these to its styled copy, which bypasses the transfer handler
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), DefaultEditorKit.copyAction);
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), DefaultEditorKit.cutAction);
		setText(text);
		// a column edit moves the caret before it marks the new column, so any caret move ends it
		addCaretListener(e -> clearColumnSelection());
	}

	/**
	 * True while the area holds a column selection, also one narrowed to zero width after typing.
	 */
	public boolean isColumnSelection() {
		for (final Highlight h : getHighlighter().getHighlights()) {
			if (isColumnPainter(h.getPainter())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hides a tooltip that is showing, also a focusable one, e.g. before the find dialog opens.
	 */
	public void closeToolTip() {
		ToolTipManager.sharedInstance().mouseExited(
				new MouseEvent(this, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(), 0, 0, 0, 0, false));
		try {
			final Field field = RSyntaxTextArea.class.getDeclaredField("focusableTip");
			field.setAccessible(true);
			final Object tip = field.get(this);
			if (tip instanceof FocusableTip) {
				((FocusableTip) tip).possiblyDisposeOfTipWindow();
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOGGER.debug("Could not close the focusable tip", e);
		}
	}

	/**
	 * In a column selection the text goes to every selected line, otherwise it replaces the
	 * selection as usual.
	 */
	@Override
	public void replaceSelection(final String content) {
		if (isEditable() && isEnabled() && isColumnSelection()) {
			TextPaneUtil.replaceColumnSelection(this, content == null ? "" : content);
			return;
		}
		super.replaceSelection(content);
	}

	/**
	 * Drops the column selection; other highlights stay.
	 */
	void clearColumnSelection() {
		final Highlighter highlighter = getHighlighter();
		boolean removed = false;
		for (final Highlight h : highlighter.getHighlights()) {
			if (h.getPainter() == null || isColumnPainter(h.getPainter())) {
				highlighter.removeHighlight(h);
				removed = true;
			}
		}
		if (removed) {
			repaint();
		}
	}

	@Override
	protected void processMouseEvent(final MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e)) {
			clearColumnSelection();
			if (e.isAltDown()) {
				columnDragStart = e.getPoint();
				requestFocusInWindow();
				setCaretPosition(viewToModel2D(columnDragStart));
				e.consume();
				return;
			}
		} else if (e.getID() == MouseEvent.MOUSE_RELEASED && columnDragStart != null) {
			columnDragStart = null;
			e.consume();
			return;
		}
		super.processMouseEvent(e);
	}

	@Override
	protected void processMouseMotionEvent(final MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_DRAGGED && columnDragStart != null) {
			selectColumns(columnDragStart, e.getPoint());
			e.consume();
			return;
		}
		super.processMouseMotionEvent(e);
	}

	/**
	 * Marks the rectangle between two points: on each line the part between the two x positions,
	 * cut at the line's end. On a single line this is a plain selection.
	 */
	private void selectColumns(final Point from, final Point to) {
		clearColumnSelection();
		try {
			final int fromOffset = viewToModel2D(from);
			final int toOffset = viewToModel2D(to);
			final int firstLine = Math.min(getLineOfOffset(fromOffset), getLineOfOffset(toOffset));
			final int lastLine = Math.max(getLineOfOffset(fromOffset), getLineOfOffset(toOffset));
			if (firstLine == lastLine) {
				setCaretPosition(fromOffset);
				moveCaretPosition(toOffset);
				return;
			}
			final int left = Math.min(from.x, to.x);
			final int right = Math.max(from.x, to.x);
			final int[][] ranges = new int[lastLine - firstLine + 1][];
			for (int line = firstLine; line <= lastLine; line++) {
				final Rectangle r = modelToView2D(getLineStartOffset(line)).getBounds();
				final int y = r.y + r.height / 2;
				final TextPaneUtil.TextLineStartEnd bounds = TextPaneUtil.getStartEndLine(getDocument(), line);
				final int start = clamp(viewToModel2D(new Point(left, y)), bounds);
				final int end = clamp(viewToModel2D(new Point(right, y)), bounds);
				ranges[line - firstLine] = new int[] { start, end };
			}
			// the caret goes to the end of the dragged range on the line where the drag is now
			final int[] caretRange = ranges[getLineOfOffset(toOffset) - firstLine];
			setCaretPosition(to.x >= from.x ? caretRange[1] : caretRange[0]);
			final Highlighter highlighter = getHighlighter();
			final ColumnPainter painter = new ColumnPainter(getSelectionColor());
			for (final int[] range : ranges) {
				highlighter.addHighlight(range[0], range[1], range[0] == range[1] ? new ZeroWidthPainter(null) : painter);
			}
		} catch (BadLocationException ex) {
			LOGGER.debug("Column selection outside of the text", ex);
		}
	}

	private static int clamp(final int offset, final TextPaneUtil.TextLineStartEnd line) {
		return Math.max(line.getStart(), Math.min(offset, line.getEnd()));
	}

	private static boolean isColumnPainter(final Highlighter.HighlightPainter painter) {
		return painter instanceof ZeroWidthPainter || painter instanceof ColumnPainter;
	}

	/**
	 * Paints a column selection range.
	 */
	private static class ColumnPainter extends DefaultHighlighter.DefaultHighlightPainter {
		ColumnPainter(final Color color) {
			super(color);
		}
	}

	/**
	 * Marks a position of a column selection that has no width, as a thin line like a caret.
	 */
	public static class ZeroWidthPainter implements Highlighter.HighlightPainter {

		private final Color color;

		/**
		 * @param color null paints in the caret colour
		 */
		public ZeroWidthPainter(final Color color) {
			this.color = color;
		}

		@Override
		public void paint(final Graphics g, final int p0, final int p1, final Shape bounds, final JTextComponent c) {
			try {
				final Rectangle r = c.modelToView2D(p0).getBounds();
				g.setColor(color != null ? color : c.getCaretColor());
				g.fillRect(r.x, r.y, 1, r.height);
			} catch (BadLocationException e) {
				// the position went away with an edit, nothing to paint
			}
		}
	}
}
