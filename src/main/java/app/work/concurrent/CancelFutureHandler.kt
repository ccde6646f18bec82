/*
 * Cancels the held future, without interrupting it, whenever invoked, whatever the cause.
 */
package app.work.concurrent

import com.google.common.util.concurrent.ListenableFuture

internal class CancelFutureHandler(
  private val future: ListenableFuture<*>
) : (Throwable?) -> Unit {

  override fun invoke(cause: Throwable?) {
    future.cancel(false)
  }
}
