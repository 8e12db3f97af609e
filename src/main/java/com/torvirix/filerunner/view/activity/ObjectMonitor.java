/*
 * Mutable holder that pairs an object with a monitor flag and a refresh rate, which starts as
 * null.
 */
package com.torvirix.filerunner.view.activity;

public class ObjectMonitor<E> {
	
	private E object;
	private boolean monitor;
	private Integer refreshRate;
	
	/**
	 * Monitoring is on by default here.
	 */
	public ObjectMonitor(E object) {
		this.object = object;
		monitor = true;
	}
	
	public ObjectMonitor(E object, boolean monitor) {
		this.object = object;
		this.monitor = monitor;
	}
	
	/**
	 * Copies the flag and refresh rate from another holder onto a new object.
	 */
	public ObjectMonitor(ObjectMonitor<E> copy, E object) {
		this.object = object;
		this.monitor = copy.monitor;
		this.refreshRate = copy.refreshRate;
	}
	
	public E getObject() {
		return object;
	}
	
	/**
	 * Replaces the held object.
	 */
	public void setServer(E object) {
		this.object = object;
	}
	
	public boolean isMonitor() {
		return monitor;
	}
	
	public void setMonitor(boolean monitor) {
		this.monitor = monitor;
	}
	
	public Integer getRefreshRate() {
		return refreshRate;
	}
	
	public void setRefreshRate(Integer refreshRate) {
		this.refreshRate = refreshRate;
	}
	
	
}
