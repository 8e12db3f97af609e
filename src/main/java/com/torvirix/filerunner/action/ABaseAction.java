/*
 * Gives actions an enabled flag that starts true and a list of change listeners. setEnabled stores
 * the flag and then calls changed on each listener in the order they were added, even when the
 * value is unchanged.
 */
package com.torvirix.filerunner.action;

import com.siggemannen.binding.ChangeListener;

import java.util.ArrayList;
import java.util.List;

public abstract class ABaseAction implements FileRunnerAction {
	
	protected boolean enabled = true;
	protected List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	
	public boolean isEnabled(){
		return this.enabled;
	}
	
	public void setEnabled(boolean enabled){
		this.enabled = enabled;
		this.triggerListeners();
	}
	protected void triggerListeners() {
		for (int i = 0; i < this.listeners.size(); i++) {
			this.listeners.get(i).changed();
		}
	}
	public void addListener(ChangeListener chl){
		this.listeners.add(chl);
	}
	public void removeListener(ChangeListener chl){
		this.listeners.remove(chl);
	}
}
