/*
 * Runs DefaultSearchListener against a real T-SQL text area on the event thread. A proxy editor
 * manager returns that area as the current tab, and a status updater records messages by tag. Each
 * test sends one search event and checks the selection or text and the status message stored under
 * the "searches" tag.
 */
package com.torvirix.filerunner.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torvirix.filerunner.view.rsyntaxtextarea.RSQLSyntaxTextArea;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.fife.rsta.ui.search.SearchEvent;
import org.fife.ui.rtextarea.SearchContext;
import org.junit.jupiter.api.Test;

class DefaultSearchListenerTest {

	/**
	 * Holds the latest message per source tag, and a removed message leaves no entry.
	 */
	private final Map<String, String> messages = new HashMap<>();
	private RSQLSyntaxTextArea area;
	private DefaultSearchListener listener;

	private void setUp(String text) throws Exception {
		// The area is created on the event thread, as Swing components need.
		SwingUtilities.invokeAndWait(() -> area = new RSQLSyntaxTextArea(text, "text/tsql"));
		IEditorManager manager = (IEditorManager) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IEditorManager.class }, (proxy, method, args) -> "getCurrentTab".equals(method.getName()) ? area : null);
		IStatusUpdater updater = new IStatusUpdater() {
			@Override
			public String addMessage(String message, String sourceTag, int type) {
				messages.put(sourceTag, message);
				return sourceTag;
			}

			@Override
			public void removeMessage(String sourceTag) {
				messages.remove(sourceTag);
			}

			@Override
			public void removeMessageById(String id) {
				messages.remove(id);
			}
		};
		// The tag passed here is the key the tests read from messages.
		listener = new DefaultSearchListener(manager, updater, "searches");
	}

	private void search(SearchEvent.Type type, SearchContext context) throws Exception {
		SwingUtilities.invokeAndWait(() -> listener.searchEvent(new SearchEvent(this, type, context)));
	}

	@Test
	void findSelectsTheNextMatchAfterTheCaret() throws Exception {
		setUp("select id from t1\r\nunion all\r\nselect id from t2");
		SearchContext context = new SearchContext("select");
		context.setMarkAll(false);
		// Caret at 3 lies inside the first "select", so the search has to go past it.
		SwingUtilities.invokeAndWait(() -> area.setCaretPosition(3));

		search(SearchEvent.Type.FIND, context);

		// "select id from t1" is 17 characters, plus 2 for CRLF, 9 for "union all" and 2 more,
		// which gives 30, the start of the second select.
		assertEquals(30, area.getSelectionStart());
		assertEquals("select", area.getSelectedText());
		assertEquals("select", listener.getSelectedText());
		assertEquals("Text found", messages.get("searches"));
	}

	@Test
	void replaceAllReplacesEveryMatchAndReportsTheCount() throws Exception {
		setUp("select id from t1\r\nunion all\r\nselect id from t2");
		SearchContext context = new SearchContext("id");
		context.setReplaceWith("name");
		context.setMarkAll(false);

		search(SearchEvent.Type.REPLACE_ALL, context);

		// Both "id" occurrences are replaced, and the CRLF line ends stay.
		assertEquals("select name from t1\r\nunion all\r\nselect name from t2", area.getText());
		assertEquals("2 occurrences replaced", messages.get("searches"));
	}

	@Test
	void findWithoutMatchSaysSo() throws Exception {
		setUp("select 1");
		SearchContext context = new SearchContext("missing");
		context.setMarkAll(false);

		search(SearchEvent.Type.FIND, context);

		assertEquals("Text not found", messages.get("searches"));
	}
}
