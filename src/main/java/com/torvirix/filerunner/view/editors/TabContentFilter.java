/*
 * Row filter that keeps list entries whose TabContent title fully matches a regex built from a
 * text field's current text; an empty field keeps every row.
 */
package com.torvirix.filerunner.view.editors;

import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.view.tabs.TabContent;

import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.RowFilter;

public class TabContentFilter extends RowFilter<ListModel, Integer>
{
	private final JTextField jt;

	public TabContentFilter(
					JTextField jt)
	{
		this.jt = jt;
	}

	@Override
	public boolean include(javax.swing.RowFilter.Entry<? extends ListModel, ? extends Integer> entry)
	{
		if (jt.getText().isEmpty())
			return true;

		// Every model element must be a TabContent or this cast throws; String.matches needs the
		// whole title to match, and the pattern is rebuilt for each row.
		TabContent o = (TabContent) entry.getModel().getElementAt(entry.getIdentifier());
		return o.getTitle().matches(FilterHelper.getRegexFromString2(jt.getText()));
	}
}
