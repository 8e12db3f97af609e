/*
 * Counts trigger requests from any thread. A worker snapshots the count with process, and reset
 * clears it only if no trigger arrived after that snapshot.
 */
package com.torvirix.filerunner.core;

import java.util.concurrent.atomic.AtomicInteger;

public class TaskTrigger {

  private final AtomicInteger task = new AtomicInteger(0);
  private volatile int inProcess = 0;

  public void setTriggered() {
    task.incrementAndGet();
  }

  public void process() {
    inProcess = task.get();
  }

  public void reset() {
    // If the count was 2 at process and a trigger raises it to 3, the compare fails and 3 stays
    // counted.
    if (task.compareAndSet(inProcess, 0)) {
      this.inProcess = 0;
    }
  }

  public boolean isStarted() {
    if (inProcess > 0) {
      return true;
    }
    return false;
  }

  public boolean isProcessed() {
    // A compare of 0 with 0 acts as a read: true exactly when the count is zero.
    return task.compareAndSet(0, 0);
  }
}
