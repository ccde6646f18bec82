// Stand-in for the Flutter engine API (not served): the engine's messenger, holding the app's
// channel handlers, and the "Dart side" that tests drive: Dart mains registered as Kotlin
// functions, Dart handlers for the app's calls, and calls and listens into the app. Delivery is
// in-process and synchronous on the calling thread.
package io.flutter.embedding.engine.dart

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor internal constructor() : BinaryMessenger {
    private val platformHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()
    private val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    val binaryMessenger: BinaryMessenger get() = this

    /** Runs the Dart main registered under the function name; an unknown name runs nothing. */
    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        // Runs again on every call, unlike Flutter, which ignores a second run on a running
        // executor.
        entrypoints[entrypoint.dartEntrypointFunctionName]?.invoke(this)
    }

    override fun send(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        val handler = dartHandlers[channel]
        if (handler == null) result?.notImplemented() else handler.onMethodCall(call, result ?: NoReply)
    }

    override fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        platformHandlers[channel] = handler
    }

    override fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        streamHandlers[channel] = handler
    }

    // Dart side

    /** Handles the app's invokeMethod calls on [channel]; null removes the handler. */
    fun setDartMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        dartHandlers[channel] = handler
    }

    /** Calls the plugin's handler; none set gives notImplemented, a throw gives error("error"). */
    fun invokePlatformMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = platformHandlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (e: RuntimeException) {
            Log.e("MethodChannel#$channel", "Failed to handle method call", e)
            result.error("error", e.message, null)
        }
    }

    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        // A repeated listen skips onCancel here; Flutter cancels the active stream before calling
        // onListen again.
        streamHandlers[channel]?.onListen(arguments, sink)
    }

    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)

    private object NoReply : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }

    companion object {
        private val entrypoints = HashMap<String, (DartExecutor) -> Unit>()

        /** The Dart program: [main] runs when an engine executes the entrypoint [name]. */
        @JvmStatic
        fun registerEntrypoint(name: String, main: (DartExecutor) -> Unit) {
            entrypoints[name] = main
        }

        @JvmStatic
        fun clearEntrypoints() = entrypoints.clear()
    }
}
