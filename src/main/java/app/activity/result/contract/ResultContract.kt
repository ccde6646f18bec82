/*
 * Defines how a typed input becomes a launch intent and how the returned code and intent become a
 * typed output, with an optional answer that skips launching.
 */
package app.activity.result.contract

import android.content.Context
import android.content.Intent

abstract class ResultContract<I : Any, O : Any> {
    /// Result that is available without launching the intent
    class SynchronousResult<T : Any> internal constructor(val value: T)

    abstract fun createIntent(context: Context, input: I): Intent

    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? = null

    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}
