/*
 * Forwards progress reports to whichever of the two tuple members is set, preferring the
 * completion progress. The status-only fallback receives just the text, so the progress number and
 * exception are dropped. If both members are null, every method throws NoSuchElementException from
 * Optional.get.
 */
package com.torvirix.filerunner.imports.core;

import com.siggemannen.core.Tuple;
import com.siggemannen.view.ICompletionProgress;
import com.siggemannen.view.IStatusProgress;

import java.util.Optional;

public class SimpleProgressStatus
{
  private final Optional<ICompletionProgress> completionProgress;
  private final Optional<IStatusProgress>     statusProgress;

  public SimpleProgressStatus(Tuple<ICompletionProgress, IStatusProgress> progress)
  {
    completionProgress = Optional.ofNullable(progress.first());
    statusProgress     = Optional.ofNullable(progress.second());
  }

  public void status(String status, Exception e)
  {
    // Reports with progress 0 and passes the exception along.
    if (completionProgress.isPresent())
      completionProgress.get().status(0, status, e);
    else
      statusProgress.get().status(status);
  }

  public void status(String status)
  {
    if (completionProgress.isPresent())
      completionProgress.get().status(0, status);
    else
      statusProgress.get().status(status);
  }

  public void status(int progress, String status)
  {
    if (completionProgress.isPresent())
      completionProgress.get().status(progress, status);
    else
      statusProgress.get().status(status);
  }

  public boolean isCancelled()
  {
    if (completionProgress.isPresent())
      return completionProgress.get().isCancelled();
    else
      return statusProgress.get().isCancelled();
  }

  public void cancel()
  {
    if (completionProgress.isPresent())
      completionProgress.get().cancel();
    else
      statusProgress.get().cancel();
  }
}
