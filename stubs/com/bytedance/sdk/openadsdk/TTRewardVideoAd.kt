// Stand-in for the Pangle ads SDK's TTRewardVideoAd (SDK not served by any registry): showing plays
// no video; show, reward, completion and close are posted to the main looper in that order.
package com.bytedance.sdk.openadsdk

import android.app.Activity
import android.os.Bundle

class TTRewardVideoAd internal constructor() {

    interface RewardAdInteractionListener {
        fun onAdShow()
        fun onAdVideoBarClick()
        fun onAdClose()
        fun onVideoComplete()
        fun onVideoError()
        fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?)
        fun onRewardArrived(isRewardValid: Boolean, rewardType: Int, extraInfo: Bundle?)
        fun onSkippedVideo()
    }

    private var listener: RewardAdInteractionListener? = null

    fun setRewardAdInteractionListener(listener: RewardAdInteractionListener?) {
        this.listener = listener
    }

    fun showRewardVideoAd(activity: Activity, scenes: TTAdConstant.RitScenes, scene: String) {
        val amount = 1
        postMain { listener?.onAdShow() }
        postMain { listener?.onRewardVerify(true, amount, null, 0, null) }
        postMain { listener?.onRewardArrived(true, amount, Bundle()) }
        postMain { listener?.onVideoComplete() }
        postMain { listener?.onAdClose() }
    }
}
