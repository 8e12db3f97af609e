// Stand-in for the outside library com.siggemannen.core: a flag a long task polls to stop early.
package com.siggemannen.core;

public class CancellationToken {

	private volatile boolean cancelled;

	public CancellationToken() {
	}

	public boolean getCancelled() {
		return cancelled;
	}

	public void setCancelled() {
		cancelled = true;
	}
}
