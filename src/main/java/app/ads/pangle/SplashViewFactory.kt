/*
 * Keeps loaded splash ads in a shared companion map under random UUID tokens and builds platform
 * views for them. The plugin stores an ad and returns its token to Dart. create looks the ad up by
 * the "viewToken" creation param and wraps a TTSplashAd in a SplashView, falling back to a wrapped
 * empty View otherwise.
 */
package app.ads.pangle

import android.content.Context
import android.view.View
import com.bytedance.sdk.openadsdk.TTSplashAd
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory
import java.util.UUID

class SplashViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    companion object {
        private val ads by lazy{
            mutableMapOf<String,Any>()
        }

        fun storeAd(splashAd: TTSplashAd): String {
            return UUID.randomUUID().toString().also {
                ads[it] = splashAd
            }
        }

        fun getAd(viewToken: String?) = ads.get(viewToken)

        fun removeAd(viewToken: String){
            ads.remove(viewToken)
        }
    }

    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val arg = args as Map<*, *>?
        val viewToken = arg?.get("viewToken").toString()
        val ad = getAd(viewToken)
        return when (ad) {
            is TTSplashAd -> SplashView(ad, viewToken, arg)
            else -> ViewWrapper(View(context), "")
        }
    }
}
