/*
 * Contract for a per-database monitor: it delivers activity lists to a consumer, stops one
 * activity and can be closed.
 */
package com.torvirix.filerunner.view.activity;

import com.torvirix.dbrunner.Database;

import java.io.Closeable;
import java.util.List;
import java.util.function.Consumer;

public interface IRunner extends Closeable {

    void getActivities(Consumer<List<Activity>> consumer);

    void stopActivity(Activity id);

    Database getDatabase();
}
