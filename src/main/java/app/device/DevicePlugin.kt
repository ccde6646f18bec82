package app.device

import android.content.Context
import android.os.Build
import app.flutter.plugin.AnalysisChannelPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import n.a.d.b.j.a.b
import n.a.d.b.j.c.c_2

/**
 * Flutter plugin on "fplugin.device/channel" that accepts only "init" and pushes identifiers back
 * to Dart as "on_data" calls.
 */
class DevicePlugin : AnalysisChannelPlugin("fplugin.device/channel") {

    private var store: DeviceInfo = DeviceInfo.getInstance()

    /**
     * Detaching from the engine still calls tryLoad on the shared DeviceInfo.
     */
    override fun onDetachedFromEngine(flag: Boolean, binding: c_2) {
        store.tryLoad()
    }

    override fun onAttachedToEngine(binding: b, channel: MethodChannel) {
        super.onAttachedToEngine(binding, channel)
        // The listener holds this attachment's channel, so identifiers reach whichever engine
        // attached last.
        store.setListener { oaid ->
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
        store.setCert(cert)
        // fetch runs only when tryLoad returns false; the Dart side gets true either way, before
        // any identifier arrives.
        if (!store.tryLoad()) store.fetch()
        result.success(true)
    }

    companion object {
        fun loadSecurityLib(base: Context) {
            runCatching {
                // The native library is not loaded on Android 13 and later
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    return
                }
                System.loadLibrary("msaoaidsec")
            }
        }
    }
}
