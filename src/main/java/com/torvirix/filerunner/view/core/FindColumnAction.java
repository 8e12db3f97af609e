/*
 * An action that opens a non-modal find bar for locating table columns by name. Each search tests
 * the pattern against column identifiers in view order, scrolls to the first hit and briefly
 * highlights its header. A background timer then puts the header's previous renderer back. The
 * searchable keeps the last pattern and the highlighted column between calls, which lets a
 * repeated search move on to the next match.
 */
package com.torvirix.filerunner.view.core;

import com.torvirix.filerunner.core.FilterHelper;
import com.siggemannen.backgroundrunner.BackgroundRunner;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jdesktop.swingx.JXFindBar;
import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.search.Searchable;

public class FindColumnAction extends AbstractAction {

	/**
	 * The table whose column model is searched and whose header is decorated.
	 */
	private final JXTable table;

	public FindColumnAction(final JXTable vTable) {
		table = vTable;
		putValue(NAME, "Find column");
		putValue(MNEMONIC_KEY, KeyEvent.VK_F);
		putValue(DISPLAYED_MNEMONIC_INDEX_KEY, 0);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		final JXFindBar fb = new JXFindBar(new Searchable() {
			// Index of the column whose header renderer is currently replaced, or -1 before the
			// first hit.
			private int				lastHighlight = -1;
			// Header renderer the highlighted column had before, possibly null; it is put back
			// when another column is highlighted.
			private TableCellRenderer	tc;
			// Pattern of the previous search; an equal pattern means the next match is wanted.
			private Pattern				prev;

			@Override
			public int search(final Pattern pattern, final int startIndex, final boolean backward) {
				TableColumnModel cm = table.getColumnModel();
				int count = cm.getColumnCount();
				// No pattern or no columns gives -1, the not-found result.
				if (pattern == null || cm.getColumnCount() == 0) {
					return -1;
				}
				// Repeating the same pattern skips past the current hit. A new pattern re-tests
				// the start column, so typing more letters keeps the current column while it still
				// matches.
				boolean samePattern = prev != null && prev.equals(pattern);
				prev = pattern;
				int start = -1;
				if (!backward) {
					start = startIndex;
					// -1 means there is no previous hit, so a forward search begins at column 0.
					if (start == -1) {
						start = 0;
					} else if (samePattern) {
						start += 1;
					}
				} else {
					// A negative start for a backward search wraps to the last column in the loop
					// below.
					if (startIndex < 0) {
						start = -1;
					} else {
						start = startIndex;
						if (samePattern) {
							start -= 1;
						}
					}
				}
				// Each jump past an end counts as one wrap, and a second wrap means every column
				// was tested. With 5 columns, searching forward from hit 3 with the same pattern
				// tests 4, wraps to 0, tests 0 to 4, and returns -1 at the second wrap if none
				// match.
				int wrapCount = 0;
				while (true) {
					if (start == -1) {
						start = count - 1;
						wrapCount++;
					} else if (start == count) {
						start = 0;
						wrapCount++;
					}
					if (wrapCount > 1) {
						return -1;
					}
					// find matches anywhere in the identifier's string form, so part of a column
					// name is enough.
					if (pattern.matcher(cm.getColumn(start).getIdentifier().toString()).find()) {
						highlightColumn(start);
						table.scrollColumnToVisible(start);
						return start;
					} else if (backward) {
						start--;
					} else {
						start++;
					}
				}
			}

			// Only one column stays highlighted: the previous one gets its saved renderer back
			// before the new column's renderer is saved and wrapped.
			private void highlightColumn(final int i) {
				if (lastHighlight > -1) {
					table.getTableHeader().getColumnModel().getColumn(lastHighlight).setHeaderRenderer(tc);
				}
				lastHighlight = i;
				tc = table.getTableHeader().getColumnModel().getColumn(i).getHeaderRenderer();
				TableCellRenderer tc2 = table.getTableHeader().getDefaultRenderer();
				// A copy for the delayed restore, because tc changes if another column is
				// highlighted in the meantime.
				final TableCellRenderer tc3 = tc;
				// A null header renderer means the header's default renderer draws that column, so
				// the default renderer is wrapped instead.
				table.getTableHeader().getColumnModel().getColumn(i).setHeaderRenderer(new HighlightTableCellRenderer(tc == null ? tc2 : tc));
				table.getTableHeader().repaint();
				// After 1.5 seconds the saved renderer is put back on the event thread at index i,
				// even if another column has been highlighted since.
				new BackgroundRunner(() -> {
					Thread.sleep(1500);
					SwingUtilities.invokeLater(() -> {
						table.getTableHeader().getColumnModel().getColumn(i).setHeaderRenderer(tc3);
						table.getTableHeader().repaint();
					});
				}).execute();
			}

			@Override
			public int search(final String searchString, final int startIndex, final boolean backward) {
				// String searches go through FilterHelper's conversion to a regex and then run the
				// pattern search.
				return search(FilterHelper.getRegexFromString2(searchString), startIndex, backward);
			}

			@Override
			public int search(final Pattern pattern, final int startIndex) {
				return search(pattern, startIndex, false);
			}

			@Override
			public int search(final String searchString, final int startIndex) {
				return search(searchString, startIndex, false);
			}

			@Override
			public int search(final Pattern pattern) {
				// Searches given no start index pass -1, which means begin from the first column.
				return search(pattern, -1);
			}

			@Override
			public int search(final String searchString) {
				return search(searchString, -1);
			}

		});
		// The dialog gets a null parent when the table is not inside a JFrame.
		final JFrame frame = (SwingUtilities.getWindowAncestor(table) instanceof JFrame) ? (JFrame) SwingUtilities.getWindowAncestor(table) : null;
		final DialogView dv = new DialogView(frame, false);
		dv.setTitle("Find column");
		// remove framework-keybinding for closing window on escape
		fb.getActionMap().put("close", null);
		// No OK/Cancel buttons are added, so the find bar is the whole content.
		dv.setContent(fb, false);
		dv.pack();
		dv.centerOnCorrectScreen(frame);
		dv.setVisible(true);
	}

	/**
	 * Draws a header through the wrapped renderer with hasFocus forced to true, so the found
	 * column shows the focused look.
	 */
	class HighlightTableCellRenderer implements TableCellRenderer {
		private final TableCellRenderer	tc;

		HighlightTableCellRenderer(final TableCellRenderer tc) {
			this.tc = tc;
		}

		@Override
		public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
			return tc.getTableCellRendererComponent(table, value, isSelected, true, row, column);
		}
	};
}
