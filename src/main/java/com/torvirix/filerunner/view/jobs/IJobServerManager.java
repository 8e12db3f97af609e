/*
 * Creates, saves, edits, loads and deletes job servers. Creation and editing take a Swing panel,
 * and save reports success as a boolean.
 */
package com.torvirix.filerunner.view.jobs;

import com.torvirix.filerunner.view.core.IIcon;
import com.torvirix.filerunner.view.core.ILabel;

import java.util.List;

import javax.swing.JPanel;

public interface IJobServerManager extends IIcon, ILabel, Cleanupable {

	IJobServer addJobServer(JPanel panel);

	boolean save(IJobServer jobServer);

	// Edits the job server
	void edit(IJobServer jobServer, JPanel panel);

	List<IJobServer> load();

	void delete(IJobServer jobServer);
}
