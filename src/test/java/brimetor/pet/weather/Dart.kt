package brimetor.pet.weather

import android.os.Looper
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of one engine in tests: calls into the app and records what comes back. */
class Dart(private val executor: DartExecutor) {
    /** Calls the app made to Dart, as "channel method arguments". */
    val received = mutableListOf<String>()

    /**
     * done is set by any outcome; error keeps only the code.
     */
    class Reply : MethodChannel.Result {
        var done = false
        var value: Any? = null
        var error: String? = null
        var notImplemented = false
        override fun success(result: Any?) { done = true; value = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { done = true; error = errorCode }
        override fun notImplemented() { done = true; notImplemented = true }
    }

    class Events : EventChannel.EventSink {
        val events = mutableListOf<Any?>()
        val errors = mutableListOf<String>()
        override fun success(event: Any?) { events += event }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { errors += errorCode }
        override fun endOfStream() {}
    }

    /**
     * Idles after the call so a reply posted to the main looper arrives before return; later
     * replies need polling on done.
     */
    fun call(channel: String, method: String, arguments: Any? = null): Reply =
        Reply().also { executor.invokePlatformMethod(channel, method, arguments, it); idle() }

    /**
     * Unlike call, this does not idle.
     */
    fun listen(channel: String, token: Any): Events = Events().also { executor.listen(channel, token, it) }

    /** Answers the app's calls on [channel] with [answer] (a Reply-filling function), recording each. */
    fun answer(channel: String, answer: (MethodCall, MethodChannel.Result) -> Unit = { _, r -> r.success(null) }) =
        executor.setDartMethodCallHandler(channel) { call, result ->
            received += "$channel ${call.method} ${call.arguments}"
            // Recorded before answering, so calls answered with an error or notImplemented are
            // listed too.
            answer(call, result)
        }

    companion object {
        /**
         * Runs what is queued on the main looper, shared by all engines.
         */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
    }
}
