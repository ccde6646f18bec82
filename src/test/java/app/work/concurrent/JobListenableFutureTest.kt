/*
 * Checks how coroutine `Job`s and listenable futures are bridged in both directions.
 * `futureMirrorsJob` covers `JobListenableFuture`, which follows a `Job` through success,
 * cancellation and failure. The private `await` suspends on a `SettableFuture`, resuming through
 * `ContinuationResumer` and cancelling the future through `CancelFutureHandler`.
 */
package app.work.concurrent

import androidx.work.impl.utils.futures.SettableFuture
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test

class JobListenableFutureTest {
    private val boom = IllegalStateException("boom")

    @Test fun futureMirrorsJob() {
        val done = Job()
        val f = JobListenableFuture<Int>(done)
        f.setResult(5); done.complete()
        assertEquals(5, f.get())
        val cancelled = Job()
        val fc = JobListenableFuture<Int>(cancelled)
        cancelled.cancel()
        assertTrue(fc.isCancelled)
        val failed = Job()
        val ff = JobListenableFuture<Int>(failed)
        failed.completeExceptionally(RuntimeException(boom))
        // The job fails with a `RuntimeException` wrapping `boom`, yet the assertion requires the
        // `ExecutionException`'s cause to be `boom` itself, one level deeper.
        assertSame(boom, assertThrows(ExecutionException::class.java) { ff.get() }.cause)
    }

    /**
     * The listener runs on `DirectExecutor`, so an already completed future resumes the
     * continuation during `addListener`.
     */
    private suspend fun await(f: SettableFuture<Any>): Any = suspendCancellableCoroutine { k ->
        f.addListener(ContinuationResumer(k, f), DirectExecutor.INSTANCE)
        k.invokeOnCancellation(CancelFutureHandler(f))
    }

    @Test fun awaitResumesWithValueOrCauseAndCancelsTheFuture() = runBlocking {
        val ok = SettableFuture.create<Any>()
        ok.set(1)
        assertEquals(1, await(ok))
        val bad = SettableFuture.create<Any>()
        bad.setException(boom)
        assertEquals("boom", runCatching { await(bad) }.exceptionOrNull()?.message)
        val open = SettableFuture.create<Any>()
        // `UNDISPATCHED` runs `await` at once, up to its suspension, so the listener and cancel
        // handler are registered before `cancel()`. Otherwise the cancel would come before the
        // coroutine starts.
        launch(start = CoroutineStart.UNDISPATCHED) { await(open) }.cancel()
        assertTrue(open.isCancelled)
    }
}
