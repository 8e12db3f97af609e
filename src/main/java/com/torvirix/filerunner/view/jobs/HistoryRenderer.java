/*
 * Renders job history cells with the same rules as the job renderer. It pads each label, formats
 * dates, blanks the two JobViewModel sentinel dates and shows labels. For icons it uses
 * IconUtils.getSmallIcon, and when there is no icon name it falls back to an HTML colour blob.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.core.DateUtils;
import com.torvirix.filerunner.core.StringUtils;
import com.torvirix.filerunner.view.ColorUtils;
import com.torvirix.filerunner.view.IconUtils;
import com.torvirix.filerunner.view.core.IIcon;
import com.torvirix.filerunner.view.core.ILabel;
import com.torvirix.filerunner.view.core.VTableCellRenderer;

import java.time.LocalDateTime;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;

public class HistoryRenderer extends VTableCellRenderer {

	public HistoryRenderer() {
		// HTML rendering must stay enabled here, or the "<html>" colour-blob prefix would show as
		// literal text.
		putClientProperty("html.disable", Boolean.FALSE);
	}

	@Override
	public JLabel getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		this.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));

		if (value instanceof LocalDateTime) {
			// Sentinel dates are matched by reference, not with equals, so only those shared
			// instances render empty.
			if (value == JobViewModel.DUMMY_DATE || value == JobViewModel.DUMMY_DATE_MAX) {
				this.setText("");
			} else {
				this.setText(DateUtils.formatLocalDate((LocalDateTime) value, false));
			}
		} else if (value instanceof ILabel) {
			this.setText(((ILabel) value).getLabel());
		}

		if (value instanceof IIcon) {
			IIcon iconValue = (IIcon) value;
			if (StringUtils.isNotEmpty(iconValue.getIcon())) {
				this.setIcon(IconUtils.getSmallIcon(iconValue.getIcon()));
			} else if (iconValue.getColor() != null) {
				this.setText("<html>" + ColorUtils.getColorBlobFromColor(iconValue.getColor()) + this.getText());
			}
		}

		return this;
	}

}
