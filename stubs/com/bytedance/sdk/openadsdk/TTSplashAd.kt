// Stand-in for the Pangle ads SDK's TTSplashAd (SDK not served by any registry): a blank view that
// reports onAdShow when first attached to a window and onAdClicked when clicked.
package com.bytedance.sdk.openadsdk

import android.view.View

class TTSplashAd internal constructor(val splashView: View) {

    interface AdInteractionListener {
        fun onAdClicked(view: View?, type: Int)
        fun onAdShow(view: View?, type: Int)
        fun onAdSkip()
        fun onAdTimeOver()
    }

    private var listener: AdInteractionListener? = null

    init {
        // -1: a blank ad has no landing page, so its interaction type is unknown.
        splashView.setOnClickListener { listener?.onAdClicked(it, -1) }
        splashView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.removeOnAttachStateChangeListener(this)
                listener?.onAdShow(v, -1)
            }

            override fun onViewDetachedFromWindow(v: View) {}
        })
    }

    fun setSplashInteractionListener(listener: AdInteractionListener?) {
        this.listener = listener
    }
}
