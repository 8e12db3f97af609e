/*
 * Runs a supplier in the background and delivers its result. Each execute first cancels the token
 * last recorded, and a job's consumer runs only if that job's own token is still uncancelled.
 */
package com.torvirix.filerunner.core.executors;

import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingSupplier;

public class RecurringExecutionContext {

  private volatile IBackgroundExecutor.ICancellationToken token;

  public <T> void execute(ThrowingSupplier<T> t, ThrowingConsumer<T> c) {
    cancel();
    // A one-element array lets the consumer lambda see the token that the producer received.
    final IBackgroundExecutor.ICancellationToken[] own = new IBackgroundExecutor.ICancellationToken[1];
    BackgroundExecutor.EXECUTOR.execute((IBackgroundExecutor.ICancellationToken ct) -> {
      own[0] = ct;
      token = ct;
      return t.get();
    }, (result) -> {
      if(own[0] != null && !own[0].isCancelled()) {
        c.accept(result);
        synchronized(this) {
          // The shared token is cleared only if it still belongs to this job, so a newer job's
          // token is kept.
          if(token == own[0]) {
            token = null;
          }
        }
      }
    });
  }

  public synchronized void cancel() {
    if(token != null) {
      token.cancel();
    }
  }
}
