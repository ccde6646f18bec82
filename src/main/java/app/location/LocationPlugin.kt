/*
 * Answers the Dart req_location call with one fresh Tencent location fix. The privacy consent flag
 * is passed to the SDK before each request, and the listener replies on the main looper with
 * either a success map from toMap or a failure map.
 */
package app.location

import android.content.Context
import android.os.Looper
import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import android.util.Log
import app.flutter.plugin.base.AnalysisChannelPlugin
import app.startup.PrivacyState
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class LocationPlugin : AnalysisChannelPlugin("fplugin.lbs/channel") {
    override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "req_location") {
            return requestLocation(context, call, result)
        }
        result.notImplemented()
    }

    private fun requestLocation(context: Context, call: MethodCall, result: MethodChannel.Result) {

        runCatching {
            // The SDK is told the current consent state on every request, so a change made through
            // PrivacyPlugin applies to the next call.
            TencentLocationManager.setUserAgreePrivacy(PrivacyState.isAgreed())
            TencentLocationManager.getInstance(context).requestSingleFreshLocation(
                null, object : TencentLocationListener {
                    override fun onLocationChanged(
                        location: TencentLocation?, error: Int, reason: String?
                    ) {
                        Log.d(
                            TAG, "onLocationChanged() called with: " + "location = $location, error = $error, reason = $reason"
                        )
                        result.success(when {
                            // A null fix or a city code equal to unknown in any letter case counts
                            // as failure, so "UNKNOWN" also fails.
                            location == null || location.cityCode.equals("unknown", true) ->
                                mapOf("success" to false, "msg" to "定位失败")
                            else -> location.toMap()
                        })
                    }

                    override fun onStatusUpdate(
                        name: String?, status: Int, desc: String?
                    ) {
                        Log.d(
                            TAG, "onStatusUpdate() called with: " + "name = $name, status = $status, desc = $desc"
                        )
                    }
                }, Looper.getMainLooper()
            )
        }.onFailure {
            // If setting up the request throws, the same failure map is sent here so the call is
            // still answered.
            result.success(mapOf("success" to false, "msg" to "定位失败"))
        }
    }

    companion object {
        const val TAG = "TencentLbsPlugin"
    }
}
