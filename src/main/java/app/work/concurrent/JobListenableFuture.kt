/*
 * Exposes a coroutine job as a ListenableFuture by delegating every future method to a settable
 * future that the job's completion drives.
 */
package app.work.concurrent

import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/// Future that mirrors the completion of a job
class JobListenableFuture<R>(
    val job: Job,
    private val underlying: SettableFuture<R> = SettableFuture.create()
) : ListenableFuture<R> by underlying {
  init {
    job.invokeOnCompletion {
      if (it == null) {
        // Normal completion requires setResult to have been called first; otherwise require
        // throws.
        require(underlying.isDone)
      } else if (it is CancellationException) {
        underlying.cancel(true)
      } else {
        // Other failures are stored unwrapped to their cause where one exists.
        underlying.setException(it.cause ?: it)
      }
    }
  }
  fun setResult(value: R) {
    underlying.set(value)
  }
}
