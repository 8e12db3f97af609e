/*
 * Binds a text field and a date picker to RecentModel's filter and from properties through an
 * APresenter. It then checks that values flow both ways between the fields and the bean given to
 * setObject, while a listener on the from property counts how often that property fires.
 */
package com.torvirix.filerunner.recent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.siggemannen.binding.APresenter;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXDatePicker;
import org.junit.jupiter.api.Test;

/**
 * The recent-files filter model bound the way RecentPresenter binds it: search text and from date.
 */
class RecentModelBindingTest {

	private final JTextField search = new JTextField();
	private final JXDatePicker fromDate = new JXDatePicker();
	private final RecentModel model = new RecentModel();
	private final AtomicInteger searches = new AtomicInteger();

	private final APresenter<Recent, RecentModel, JPanel> presenter = new APresenter<Recent, RecentModel, JPanel>(model, new JPanel()) {
		@Override
		protected void initBindings() {
			bind(fromDate).to(model.from);
			model.from.addListener(searches::incrementAndGet);
			bind(search).to(model.filter);
		}
	};

	@Test
	void modelChangesReachTheFieldsAndEditsReachTheBean() throws Exception {
		Recent recent = new Recent();
		recent.setFilter("report");
		// The bindings and Swing components are used on the event dispatch thread, and
		// invokeAndWait returns only after the block ends, so the checks after it see every edit.
		SwingUtilities.invokeAndWait(() -> {
			presenter.setObject(recent);
			assertEquals("report", search.getText());
			// setObject notifies every property listener, changed or not
			assertEquals(1, searches.get());

			model.filter.setValue("sales");
			assertEquals("sales", search.getText());
			model.from.setValue(LocalDate.of(2024, 3, 1));
			assertEquals(LocalDate.of(2024, 3, 1), fromDate.getDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());

			search.setText("invoice");
			// Editing the field and the picker writes straight into the bean, with no separate
			// commit step.
			fromDate.setDate(Date.from(LocalDate.of(2024, 5, 2).atStartOfDay(ZoneId.systemDefault()).toInstant()));
		});
		// the edits are in the very bean given to setObject
		assertSame(recent, model.getObject());
		assertEquals("invoice", recent.getFilter());
		assertEquals(LocalDate.of(2024, 5, 2), recent.getFrom());
		// There are three notifications: one from setObject, one from setting the model value and
		// one from the picker edit.
		assertEquals(3, searches.get());
	}

	@Test
	void aPropertyWithoutObjectIsNullAndIgnoresWrites() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			model.filter.setValue("lost");
			assertEquals(null, model.filter.getValue());
		});
	}
}
