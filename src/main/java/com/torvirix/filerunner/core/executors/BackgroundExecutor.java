/*
 * Runs background work on one work-stealing pool, reached through the static EXECUTOR. Every task
 * is wrapped so that it returns at once once close has set the shutdown flag, and so that its
 * exceptions are swallowed; supplier tasks yield null in those cases. The two-step execute gives
 * the producer a new cancellation token. On the same pool thread it then passes the value to the
 * consumer, unless the token was cancelled or the executor shut down before or after the producer
 * ran.
 */
package com.torvirix.filerunner.core.executors;

import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingFunction;
import com.siggemannen.functional.throwing.ThrowingRunnable;
import com.siggemannen.functional.throwing.ThrowingSupplier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundExecutor implements IBackgroundExecutor {

  private ExecutorService service = Executors.newWorkStealingPool();
  private volatile boolean shutdown;

  public static BackgroundExecutor EXECUTOR = new BackgroundExecutor();


  /**
   * Package-private, so code outside this package uses EXECUTOR.
   */
  BackgroundExecutor() {
  }


  @Override
  public void close() throws IOException {
    shutdown = true;
    // shutdownNow drops queued tasks and interrupts running ones; the flag also stops execute from
    // handing a finished value to its consumer.
    service.shutdownNow();
  }

  ExecutorService getService() {
    return service;
  }

  @Override
  public void executeAndForget(ThrowingRunnable tr) {
    service.submit(wrap(tr));
  }

  ThrowingRunnable wrap(ThrowingRunnable tr) {
    return () -> {
      if (shutdown) {
        return;
      }
      try {
        tr.run();
      } catch (Exception e) {
        // Failures of background tasks are ignored
      }
    };
  }

  <T> ThrowingSupplier<T> wrap(ThrowingSupplier<T> tr) {
    return () -> {
      if (shutdown) {
        return null;
      }
      try {
        return tr.get();
      } catch (Exception e) {
        // Failures of background tasks are ignored
        return null;
      }
    };
  }

  @Override
  public <T> void executeAndForget(ThrowingSupplier<T> tr) {
    service.submit(wrap(tr));
  }

  @Override
  public <T> void execute(ThrowingSupplier<T> t, ThrowingConsumer<T> c) {
    // Adapts a plain supplier to the token-taking form; the token is ignored.
    execute(token -> t.get(), c);
  }

  @Override
  public <T> void execute(ThrowingFunction<IBackgroundExecutor.ICancellationToken, T> t,
    ThrowingConsumer<T> c) {
    // Only the producer receives this token, so cancellation can come from the producer itself or
    // from wherever it passes the token.
    CancellationToken ct = new CancellationToken();
    service.submit(() -> {
      try {
        if (ct.isCancelled() || shutdown) {
          return;
        }
        T value = t.apply(ct);
        // Checked again after the producer returns, so a cancel during the run drops the value
        // before the consumer sees it.
        if (ct.isCancelled() || shutdown) {
          return;
        }
        c.accept(value);
      } catch (Exception e) {
        // Failures of background tasks are ignored
      }
    });
  }

  public static class CancellationToken implements IBackgroundExecutor.ICancellationToken {


    private volatile boolean cancelled = false;
    List<ThrowingRunnable> listeners = new ArrayList<>();

    @Override
    public boolean isCancelled() {
      return cancelled;
    }

    @Override
    public void cancel() {
      // The flag is set before the listeners run, so a listener already sees isCancelled as true;
      // listeners run on the calling thread in the order they were added, and calling cancel again
      // runs them again.
      this.cancelled = true;
      listeners.forEach(ThrowingRunnable::run);
    }

    @Override
    public void addListener(ThrowingRunnable cancelListener) {
      listeners.add(cancelListener);
    }

    @Override
    public void removeListener(ThrowingRunnable cancelListener) {
      // Removal uses equals, so the same listener instance that was added must be passed.
      listeners.remove(cancelListener);
    }
  }
}
