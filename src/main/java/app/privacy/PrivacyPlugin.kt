/*
 * Exposes the shared privacy consent flag to Dart for reading and writing.
 */
package app.privacy

import android.content.Context
import app.flutter.plugin.base.AnalysisChannelPlugin
import app.startup.PrivacyState
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class PrivacyPlugin : AnalysisChannelPlugin("fplugin.privacy/channel") {
    override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "get_privacy" -> {
                result.success(PrivacyState.isAgreed())
            }
            "set_privacy" -> {
                // A missing or null agree argument is stored as false.
                val agree = call.argument<Boolean?>("agree") ?: false
                PrivacyState.setAgreed(agree)
                // Replies with the value read back from PrivacyState rather than the requested
                // one.
                result.success(PrivacyState.isAgreed())
            }
            else -> result.notImplemented()
        }
    }
}
