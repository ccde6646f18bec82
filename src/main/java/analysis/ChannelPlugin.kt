/*
 * Receives calls from Flutter on one method channel and forwards them to the shared
 * AnalysisManager, which must already have been created.
 */
package analysis

import android.content.Context
import app.flutter.plugin.base.AnalysisChannelPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ChannelPlugin : AnalysisChannelPlugin("fplugin.analysis/channel") {
    override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "onException" -> {
                val error = call.arguments.toString()
                AnalysisManager.analysis.reportError(context, error)
            }
            "onEvent" -> {
                val eventName = call.argument<String>("ev")
                val argument = call.argument<Map<String, String>>("arg")
                // An event with a missing or empty name is dropped, yet the call still replies
                // success below. A missing arg map is passed on as null.
                if (!eventName.isNullOrEmpty()) {
                    AnalysisManager.analysis.onEvent(context, eventName, argument)
                }
            }
            else -> {
                // Returning here stops result.success from also being sent after notImplemented.
                result.notImplemented()
                return
            }
        }
        result.success(1)
    }
}
