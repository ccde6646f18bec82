// Stand-in for the Pangle ads SDK's TTAdNative (SDK not served by any registry): ads load on the
// main looper as blank views; an empty code id or a load before init reports onError.
package com.bytedance.sdk.openadsdk

import android.content.Context
import android.view.View

class TTAdNative internal constructor(private val context: Context) {

    interface SplashAdListener {
        fun onError(code: Int, message: String?)
        fun onTimeout()
        fun onSplashAdLoad(ad: TTSplashAd?)
    }

    interface RewardVideoAdListener {
        fun onError(code: Int, message: String?)
        fun onRewardVideoAdLoad(ad: TTRewardVideoAd)
        fun onRewardVideoCached()
        fun onRewardVideoCached(ad: TTRewardVideoAd)
    }

    private fun refusal(slot: AdSlot): String? = when {
        !TTAdSdk.isInitSuccess() -> "sdk not initialized"
        slot.codeId.isEmpty() -> "code id is empty"
        else -> null
    }

    // The blank ad is ready at once, so the timeout never elapses.
    fun loadSplashAd(slot: AdSlot, listener: SplashAdListener, timeout: Int) {
        val error = refusal(slot)
        postMain {
            if (error != null) listener.onError(-1, error) else listener.onSplashAdLoad(TTSplashAd(View(context)))
        }
    }

    fun loadRewardVideoAd(slot: AdSlot, listener: RewardVideoAdListener) {
        val error = refusal(slot)
        postMain {
            if (error != null) {
                listener.onError(-1, error)
            } else {
                val ad = TTRewardVideoAd()
                listener.onRewardVideoAdLoad(ad)
                listener.onRewardVideoCached(ad)
            }
        }
    }
}
