// Stand-in for the outside library com.siggemannen.datacomparer: a two-pane text diff (the diff itself by java-diff-utils).
package com.siggemannen.datacomparer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.text.BadLocationException;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.Chunk;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;

/**
 * Builds into parent: a Compare button, the first text on the left and the second on the right
 * (both editable, scrolling together), and a status bar with the count of differences. Compare
 * marks changed lines on both sides, lines only on the left (deleted) and lines only on the right
 * (inserted). With two texts the comparison runs at once.
 */
public class DiffViewer {

	private static final Color CHANGED = new Color(255, 240, 170);
	private static final Color DELETED = new Color(255, 200, 200);
	private static final Color INSERTED = new Color(200, 255, 200);

	private final RSyntaxTextArea left;
	private final RSyntaxTextArea right;
	private final JLabel statusBar = new JLabel(" ");
	private final Action diffAction = new AbstractAction("Compare") {
		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent e) {
			compare();
		}
	};

	public DiffViewer(Container parent, String[] texts) {
		left = createTextArea(texts.length > 0 ? texts[0] : "");
		right = createTextArea(texts.length > 1 ? texts[1] : "");
		RTextScrollPane leftScroll = new RTextScrollPane(left);
		RTextScrollPane rightScroll = new RTextScrollPane(right);
		syncScrolling(leftScroll.getVerticalScrollBar(), rightScroll.getVerticalScrollBar());

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftScroll, rightScroll);
		split.setResizeWeight(0.5);

		JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		toolbar.add(new JButton(diffAction));
		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

		parent.setLayout(new BorderLayout());
		parent.add(toolbar, BorderLayout.NORTH);
		parent.add(split, BorderLayout.CENTER);
		parent.add(statusBar, BorderLayout.SOUTH);
		if (texts.length > 1) {
			compare();
		}
	}

	public JComponent getStatusBar() {
		return statusBar;
	}

	/**
	 * The right-hand text area.
	 */
	public RSyntaxTextArea getLastTextArea() {
		return right;
	}

	/**
	 * Runs the comparison of the two panes.
	 */
	public Action getDiffAction() {
		return diffAction;
	}

	private static RSyntaxTextArea createTextArea(String text) {
		RSyntaxTextArea area = new RSyntaxTextArea(text != null ? text : "");
		area.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);
		area.setCaretPosition(0);
		return area;
	}

	/**
	 * Scrolling one pane scrolls the other to the same position (as far as it can go).
	 */
	private static void syncScrolling(JScrollBar a, JScrollBar b) {
		boolean[] syncing = new boolean[1];
		a.addAdjustmentListener(e -> follow(a, b, syncing));
		b.addAdjustmentListener(e -> follow(b, a, syncing));
	}

	private static void follow(JScrollBar source, JScrollBar target, boolean[] syncing) {
		if (syncing[0]) {
			return;
		}
		syncing[0] = true;
		try {
			target.setValue(source.getValue());
		} finally {
			syncing[0] = false;
		}
	}

	private void compare() {
		List<String> leftLines = lines(left.getText());
		List<String> rightLines = lines(right.getText());
		Patch<String> patch = DiffUtils.diff(leftLines, rightLines);
		left.removeAllLineHighlights();
		right.removeAllLineHighlights();
		int changed = 0;
		int deleted = 0;
		int inserted = 0;
		for (AbstractDelta<String> delta : patch.getDeltas()) {
			DeltaType type = delta.getType();
			if (type == DeltaType.CHANGE) {
				changed++;
				highlight(left, delta.getSource(), CHANGED);
				highlight(right, delta.getTarget(), CHANGED);
			} else if (type == DeltaType.DELETE) {
				deleted++;
				highlight(left, delta.getSource(), DELETED);
			} else if (type == DeltaType.INSERT) {
				inserted++;
				highlight(right, delta.getTarget(), INSERTED);
			}
		}
		int total = changed + deleted + inserted;
		statusBar.setText(total == 0 ? "No differences"
				: total + " difference" + (total == 1 ? "" : "s") + ": " + changed + " changed, " + deleted
						+ " only on the left, " + inserted + " only on the right");
	}

	private static List<String> lines(String text) {
		return Arrays.asList(text.split("\r\n|\r|\n", -1));
	}

	private static void highlight(RSyntaxTextArea area, Chunk<String> chunk, Color color) {
		for (int line = chunk.getPosition(); line < chunk.getPosition() + chunk.size(); line++) {
			if (line >= area.getLineCount()) {
				break;
			}
			try {
				area.addLineHighlight(line, color);
			} catch (BadLocationException e) {
				break;
			}
		}
	}
}
