/*
 * Holds the recent-files view's bindable state: the search text and the from and to dates.
 */
package com.torvirix.filerunner.recent;

import com.siggemannen.binding.AModel;
import com.siggemannen.binding.IProperty;

import java.time.LocalDate;

public class RecentModel extends AModel<Recent> {

	IProperty<String> filter = getProperty("filter");
	
	IProperty<LocalDate> from = getProperty("from");
	IProperty<LocalDate> to = getProperty("to");

}
