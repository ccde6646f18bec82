/*
 * Flutter platform view that shows a given, possibly null, view and, on dispose, removes the ad
 * registered under its view token from SplashViewFactory.
 */
package app.ads.pangle

import android.view.View
import io.flutter.plugin.platform.PlatformView

internal class ViewWrapper(
    private val view: View?,
    private val viewToken:String,
) : PlatformView {

    override fun dispose() {
        SplashViewFactory.removeAd(viewToken)
    }

    override fun getView(): View? {
        return view
    }
}
