/*
 * Shows a dialog that lists SQL tool snippets, filters them by title or command as the search text
 * changes, and returns the chosen one. present binds the list and a text pane to a model whose
 * selected item supplies the command text. It returns the selection only when the view's present
 * call reports a choice.
 */
package com.torvirix.filerunner.view.editors;

import com.google.inject.Singleton;
import com.torvirix.filerunner.core.DocumentListenerAdapter;
import com.torvirix.filerunner.core.FilterHelper;
import com.torvirix.filerunner.view.core.JListUtils;
import com.torvirix.filerunner.view.core.RowFilterExtension;
import com.torvirix.filerunner.view.tools.SQLTool;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APresenter;
import com.siggemannen.binding.APropertyListModel;
import com.siggemannen.binding.IProperty;
import com.siggemannen.binding.ListModelClass;

import java.awt.Component;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JFrame;
import javax.swing.JList;

import org.jdesktop.swingx.sort.ListSortController;

@Singleton
public class SnippetInserter {

	/**
	 * Returns null when the view reports that no choice was made.
	 */
	public SQLTool present(List<SQLTool> actions, JFrame mainFrame) {
		SnippetView tv = new SnippetView();

		BindingHolder t = new BindingHolder();

		BindingModel aModel = new BindingModel();
		t.setObjects(actions);

		APresenter<BindingHolder, BindingModel, SnippetView> presenter = new APresenter<>(aModel, tv) {

			@Override
			protected void initBindings() {
				bind(view.snippetList).to(aModel.objectsModel);
				bind(view.snippetText).to(aModel.command);
				// A fresh filter is created with each binding, so no filter state is shared
				// between calls.
				RowFilterExtension<SQLTool> rowFilter = new RowFilterExtension<>();

				view.snippetList.setSortable(true);
				view.snippetList.setRowFilter(rowFilter);

				view.searchField.setHint("Search for snippets");

				view.searchField.getDocument().addDocumentListener(new DocumentListenerAdapter(() -> {
					String filterText = view.searchField.getText();
					rowFilter.filterOut(
							model.objectsModel.getObject().stream().filter(v -> {
								// The regex is rebuilt for every item, although it depends only on
								// the search text.
								String regexFromString = FilterHelper.getRegexFromString2(filterText);
								// An item is kept when the search is empty, when it is null, or
								// when its command or title matches.
								if (v != null && filterText.length() != 0
										&& (!v.getCommand().matches(regexFromString)
												&& !v.getTitle().matches(regexFromString)))
									return false;
								else {
									return true;
								}
							}), null);

					view.snippetList.setRowFilter(rowFilter);
				}));

				JListUtils.bindArrowsToFilter(view.searchField, view.snippetList,
						() -> {
							// Enter goes through the open button's click, so it takes the same
							// path as pressing the button.
							view.openButton.doClick();
						});
			}

			@Override
			protected void afterObjectSet() {
				ListSortController sorter = new ListSortController(model.objectsModel);
				view.snippetList.setCellRenderer(new SQLToolCellRenderer());
				view.snippetList.setRowSorter(sorter);
				// The first item is preselected so that its command shows in the text pane at
				// once.
				if (aModel.objectsModel.getSize() > 0)
					aModel.objectsModel.setSelectedItem(aModel.objectsModel.getElementAt(0));
				view.snippetText.setCaretPosition(0);
			}

		};
		presenter.setObject(t);
		boolean selected = tv.present(mainFrame);
		if (!selected)
			return null;
		return (SQLTool) presenter.getModel().objectsModel.getSelectedItem();

	}

	static class BindingHolder extends ListModelClass<SQLTool> {
	}

	static class BindingModel extends AModel<BindingHolder> {

		final IProperty<String> title = getProperty("current.title");
		final IProperty<String> command = getProperty("current.command");
		final BoundedListProperty objects = getBoundListProperty("objects", "current",
				command, title);
		final APropertyListModel<SQLTool> objectsModel = new APropertyListModel<>(objects);

	}

	class SQLToolCellRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
				boolean cellHasFocus) {

			// The list shows only the title; the command appears in the bound text pane.
			SQLTool tool = (SQLTool) value;
			String title = tool.getTitle();
			return super.getListCellRendererComponent(list, title, index, isSelected, cellHasFocus);
		}

	}

}
