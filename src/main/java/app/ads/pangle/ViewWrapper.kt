package app.ads.pangle

import android.view.View
import n.a.e.e.i_2

internal class ViewWrapper(
    private val view: View?,
    private val viewToken:String,
) : i_2 {

    override fun b() {
        SplashViewFactory.removeAd(viewToken)
    }

    override fun getView(): View? {
        return view
    }
}
