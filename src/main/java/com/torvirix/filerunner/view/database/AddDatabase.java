package com.torvirix.filerunner.view.database;

import com.siggemannen.binding.ListModelClass;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The server entries edited in the add/edit servers dialog ("objects") and the one shown
 * ("current"). The entries are copies, so the saved config changes only when the dialog saves.
 */
@SuppressWarnings("serial")
public class AddDatabase extends ListModelClass<RunnerServerConfig> {

	public AddDatabase() {
	}

	/**
	 * Copies each entry; the first becomes current.
	 */
	public AddDatabase(List<RunnerServerConfig> servers) {
		List<RunnerServerConfig> copies = new ArrayList<>();
		for (RunnerServerConfig server : servers) {
			copies.add(new RunnerServerConfig(server));
		}
		setObjects(copies);
		setCurrent(copies.isEmpty() ? null : copies.get(0));
	}

	/**
	 * A copy of the entries, with the copy of the current entry as current.
	 */
	public AddDatabase copy() {
		AddDatabase copy = new AddDatabase(getObjects());
		int index = getObjects().indexOf(getCurrent());
		copy.setCurrent(index >= 0 ? copy.getObjects().get(index) : null);
		return copy;
	}

	@Override
	public int hashCode() {
		return Objects.hash(getObjects());
	}

	/**
	 * Equal when the entries are equal in the same order; the current entry doesn't count.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AddDatabase)) {
			return false;
		}
		return Objects.equals(getObjects(), ((AddDatabase) obj).getObjects());
	}
}
