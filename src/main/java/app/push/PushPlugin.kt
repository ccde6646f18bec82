/*
 * Bridges the push channel to Dart by answering registration and permission calls and sending new
 * tokens to Dart as onToken events.
 */
package app.push

import android.app.Activity
import android.content.Context
import android.util.Log
import app.flutter.plugin.base.AnalysisChannelPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.lang.ref.WeakReference

/**
 * 通知模块，订阅Token接受变更
 */
class PushPlugin : AnalysisChannelPlugin("fplugin.push/channel"), TokenListener {

    init {
        // Each new plugin instance replaces the previous listener, so only the latest one receives
        // tokens.
        PushManager.getInstance().pluginRef = WeakReference(this)
    }

    override fun onToken(token: String) {
        Log.d("AppPushPlugin", "onToken() called with: token = $token")
        runCatching {
            // Any failure while invoking the channel is swallowed, so that token is simply lost.
            channel.invokeMethod("onToken", token)
        }
    }

    override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "register" -> {
                val id = PushManager.getInstance().getRegistrationId()
                return result.success(id)
            }
            "check_permission" -> return result.success(PushPermission.isGranted(context))
            "request_permission" -> {
                getActivity()?.let { PushPermission.request(it) }
                // Replies true without waiting for the user's choice; with no activity nothing is
                // requested.
                return result.success(true)
            }
        }
        result.notImplemented()
    }
}
