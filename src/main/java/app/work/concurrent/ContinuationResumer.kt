/*
 * Runs once a future has finished, resuming a coroutine continuation with the future's value, its
 * unwrapped failure, or a cancellation.
 */
package app.work.concurrent

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CancellableContinuation

internal class ContinuationResumer(
    private val continuation: CancellableContinuation<Any>,
    private val future: ListenableFuture<Any>
) : Runnable {
  override fun run() {
    try {
      continuation.resumeWith(Result.success(future.get()))
    } catch (ex: Throwable) {
      // Failures from get often arrive wrapped, so the inner cause is used when one exists.
      val cause = ex.cause ?: ex
      if (ex is CancellationException) {
        continuation.cancel(cause)
      } else {
        continuation.resumeWith(Result.failure(cause))
      }
    }
  }
}
