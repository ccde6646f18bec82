package app.device

import android.content.Context
import android.os.Build
import app.flutter.plugin.base.AnalysisChannelPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Flutter plugin on "fplugin.device/channel" that accepts only "init" and pushes identifiers back
 * to Dart as "on_data" calls.
 */
class DevicePlugin : AnalysisChannelPlugin("fplugin.device/channel") {

    private var store: DeviceInfo = DeviceInfo.instance

    /**
     * Attaching to an activity still calls refresh on the shared DeviceInfo.
     */
    override fun updateActivity(configChanges: Boolean, activityPluginBinding: ActivityPluginBinding) {
        store.refresh()
    }

    override fun onChannelReady(binding: FlutterPlugin.FlutterPluginBinding, channel: MethodChannel) {
        super.onChannelReady(binding, channel)
        // The listener holds this attachment's channel, so identifiers reach whichever engine
        // attached last.
        store.listener = { oaid ->
            channel.invokeMethod("on_data", oaid)
        }
    }

    final override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "init") {
            return handleInit(call, result)
        }
        result.notImplemented()
    }

    private fun handleInit(call: MethodCall, result: MethodChannel.Result) {
        val cert = call.argument<String>("oaidCert")
        store.saveOaidCert(cert)
        // updateOaidCert runs only when refresh returns false; the Dart side gets true either way, before
        // any identifier arrives.
        if (!store.refresh()) store.updateOaidCert()
        result.success(true)
    }

    companion object {
        fun loadSecurityLib(base: Context) {
            runCatching {
                // The native library is not loaded on Android 13 and later
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return
                }
                System.loadLibrary("msaoaidsec")
            }
        }
    }
}
