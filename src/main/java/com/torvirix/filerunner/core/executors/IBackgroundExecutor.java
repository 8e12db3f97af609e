/*
 * Contract for background work: fire-and-forget runnables or suppliers, and producer and consumer
 * pairs in which the producer may receive a cancellation token. It extends Closeable so the
 * executor can be shut down.
 */
package com.torvirix.filerunner.core.executors;

import com.siggemannen.functional.throwing.ThrowingConsumer;
import com.siggemannen.functional.throwing.ThrowingFunction;
import com.siggemannen.functional.throwing.ThrowingRunnable;
import com.siggemannen.functional.throwing.ThrowingSupplier;

import java.io.Closeable;
import java.util.function.Consumer;

public interface IBackgroundExecutor extends Closeable {

  void executeAndForget(ThrowingRunnable tr);

  <T> void executeAndForget(ThrowingSupplier<T> tr);

  <T> void execute(ThrowingFunction<ICancellationToken, T> t, ThrowingConsumer<T> c);

  default void execute(Consumer<ICancellationToken> consumer) {
    // Wraps a token consumer as a producer that returns null and pairs it with an empty consumer,
    // so the work runs only for its side effects and can still check the token or register
    // listeners on it.
    execute(token -> {
      consumer.accept(token);
      return null;
    }, c -> {
    });
  }

  <T> void execute(ThrowingSupplier<T> t, ThrowingConsumer<T> c);


  interface ICancellationToken {

    boolean isCancelled();

    void cancel();

    void addListener(ThrowingRunnable cancelListener);

    void removeListener(ThrowingRunnable cancelListener);
  }
}
