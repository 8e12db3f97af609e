/*
 * Exposes the holder's database list as a bound property. It wraps that property in a list model,
 * which the presenter binds to its JList and uses for selection.
 */
package com.torvirix.filerunner.view.changedb;

import com.torvirix.filerunner.sql.ServerDatabase;
import com.siggemannen.binding.AModel;
import com.siggemannen.binding.APropertyListModel;

public class ChangeDatabaseModel extends AModel<DbHolder> {

	public final BoundedListProperty objects = getBoundListProperty("objects", "current");

	public final APropertyListModel<ServerDatabase> objectsModel = new APropertyListModel<>(this.objects);

}
