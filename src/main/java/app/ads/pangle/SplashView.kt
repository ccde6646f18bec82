/*
 * Flutter platform view that displays a loaded splash ad and forwards its interactions through
 * PanglePlugin.sendEvent. Each event is a map whose event code is 0 for show, 1 for click, 2 for
 * skip and 3 for time over, with show and click also carrying the SDK's type. Disposing the view
 * removes the ad from SplashViewFactory by its view token.
 */
package app.ads.pangle

import android.util.Log
import android.view.View
import com.bytedance.sdk.openadsdk.TTSplashAd
import io.flutter.plugin.platform.PlatformView

internal class SplashView(
    private val splashAd: TTSplashAd,
    private val viewToken: String,
    private val extras: Map<*, *>?,
) : PlatformView, TTSplashAd.AdInteractionListener {

    private var eventToken: String = ""

    init {
        Log.e("parent", "instantce")
        // Without an event token in extras, no listener is registered, so the ad shows but sends
        // no events; a null value under the key becomes an empty token.
        if (extras != null && extras.containsKey("_event_token")) {
            eventToken = (extras["_event_token"] ?: "") as String
            splashAd.setSplashInteractionListener(this)
        }
    }

    override fun dispose() {
        Log.e("parent", "dispose")
        SplashViewFactory.removeAd(viewToken)
    }

    override fun getView(): View {
        Log.e("parent", "getview")
        return splashAd.splashView
    }

    override fun onAdSkip() {
        PanglePlugin.sendEvent(eventToken, mapOf("event" to 2))
    }

    override fun onAdShow(v: View?, type: Int) {
        PanglePlugin.sendEvent(
            eventToken, mapOf(
                "type" to type,
                "event" to 0,
            )
        )
    }

    override fun onAdClicked(v: View?, type: Int) {
        PanglePlugin.sendEvent(
            eventToken, mapOf(
                "type" to type,
                "event" to 1,
            )
        )
    }

    override fun onAdTimeOver() {
        PanglePlugin.sendEvent(
            eventToken, mapOf(
                "event" to 3,
            )
        )
    }
}
