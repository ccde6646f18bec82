/*
 * Wraps the TTAdSdk library for SDK setup, splash loading, and reward video loading and display.
 * init configures the SDK and reports success through a callback, and loadRewardVideo refuses to
 * run until that has succeeded. loadSplash turns the SDK's listener callbacks into a suspending
 * result bounded by a timeout. loadRewardVideo returns nothing and instead streams every lifecycle
 * event through an AdEventReporter to the caller's AdListener.
 */
package app.ads.pangle

import android.app.Activity
import android.content.Context
import android.os.Bundle
import app.ads.bridge.AdEventReporter
import app.ads.bridge.AdListener
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdConstant
import com.bytedance.sdk.openadsdk.TTAdLoadType
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTRewardVideoAd
import com.bytedance.sdk.openadsdk.TTSplashAd
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object Pangle {

    fun init(
        context: Context,
        appId: String,
        appName: String,
        useTextureView: Boolean,
        allowShowNotify: Boolean,
        debug: Boolean,
        supportMultiProcess: Boolean,
        directDownloadNetworkType: Int,
        callback: (Boolean) -> Unit,
    ) {
        // If an earlier init already succeeded, repeated calls only invoke the callback with true
        // and do not rebuild the config.
        if (TTAdSdk.isInitSuccess()) {
            return callback(true)
        }
        val config = TTAdConfig.Builder()
            .appId(appId)
            .useTextureView(useTextureView)
            .appName(appName)
            .titleBarTheme(0)
            .allowShowNotify(allowShowNotify)
            .debug(debug)
            .directDownloadNetworkType(directDownloadNetworkType)
            .supportMultiProcess(supportMultiProcess)
            .build()
        // Initialization completes asynchronously, and the callback receives only a boolean, so
        // the failure code and message are not passed on.
        TTAdSdk.init(context, config, object : TTAdSdk.InitCallback {

            override fun success() {
                callback(true)
            }

            override fun fail(code: Int, message: String?) {
                callback(false)
            }
        })
    }

    /**
     * Suspends until the SDK delivers a splash ad or an error, returning null if nothing arrives
     * within timeout plus 500 ms; for example, a timeout of 3000 gives the coroutine 3500 ms, a
     * margin beyond the value handed to the SDK.
     */
    suspend fun loadSplash(
        activity: Activity,
        codeId: String,
        width: Float,
        height: Float,
        timeout: Int,
    ): AdResult<TTSplashAd>? = withTimeoutOrNull(timeout + 500L) {
        suspendCoroutine { cont ->
            var resumed = false
            fun result(data: AdResult<TTSplashAd>) {
                if (!resumed) {
                    cont.resume(data)
                    resumed = true
                }
            }
            val metrics = activity.resources.displayMetrics
            val manager = TTAdSdk.getAdManager()
            val adNative = manager.createAdNative(activity)
            // The image size is requested in pixels by scaling by scaledDensity, while the express
            // view size is passed unscaled; for example, width 360 at scaledDensity 3.0 requests
            // 1080 pixels.
            val slot = AdSlot.Builder()
                .setCodeId(codeId)
                .setImageAcceptedSize((metrics.scaledDensity * width).toInt(), (metrics.scaledDensity * height).toInt())
                .setExpressViewAcceptedSize(width, height)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build()
            adNative.loadSplashAd(slot, object : TTAdNative.SplashAdListener {

                override fun onError(code: Int, message: String?) {
                    result(AdResult(false, null, code, message))
                }

                override fun onTimeout() {
                    // An SDK-side timeout is reported as a failure with a fixed code and an empty
                    // message.
                    result(AdResult(false, null, -100000000, ""))
                }

                override fun onSplashAdLoad(ad: TTSplashAd?) {
                    // A null ad is routed through onError with code -1, so callers see a failure
                    // rather than a success with no data.
                    if (ad == null) {
                        onError(-1, "广告数据为空")
                        return
                    }
                    result(AdResult(true, ad, 0, null))
                }
            }, timeout)
        }
    }

    /**
     * Loads a reward video and shows it as soon as it is cached, reporting each stage to listener;
     * with a null listener, the load and display still happen without any reports.
     */
    fun loadRewardVideo(
        activity: Activity,
        codeId: String,
        width: Float?,
        height: Float?,
        orientation: Int,
        preload: Boolean?,
        userId: String,
        extra: String,
        scene: String,
        listener: AdListener?,
        tag: String,
    ) {
        // The platform is reported as an empty string, and codeId serves as the position id for
        // every event.
        val reporter = listener?.let { AdEventReporter("", codeId, tag, it) }
        reporter?.reportRequest()
        // The request event is reported before this check, so callers see a request followed by an
        // error with code 0 when init has not succeeded.
        if (!TTAdSdk.isInitSuccess()) {
            reporter?.reportError(0, "初始化未完成")
            return
        }
        val manager = TTAdSdk.getAdManager()
        val adNative = manager.createAdNative(activity)
        val slot = AdSlot.Builder()
            .setCodeId(codeId)
            .apply {
                // The express size is set only when both dimensions are given, and the load type
                // only when preload is specified.
                if (width != null && height != null) {
                    setExpressViewAcceptedSize(width, height)
                }
                if (preload != null) {
                    setAdLoadType(if (preload) TTAdLoadType.PRELOAD else TTAdLoadType.LOAD)
                }
            }
            .setUserID(userId)
            .setMediaExtra(extra)
            .setOrientation(orientation)
            .build()
        adNative.loadRewardVideoAd(slot, object : TTAdNative.RewardVideoAdListener {

            override fun onRewardVideoCached() {
            }

            override fun onError(code: Int, message: String?) {
                reporter?.reportError(code, message)
            }

            override fun onRewardVideoAdLoad(ad: TTRewardVideoAd) {
            }

            // The interaction listener is attached before showing, so show and click events are
            // not missed; loaded is reported only once the video is cached, just before it is
            // displayed with the caller's scene name.
            override fun onRewardVideoCached(ad: TTRewardVideoAd) {
                ad.setRewardAdInteractionListener(object : TTRewardVideoAd.RewardAdInteractionListener {

                    override fun onAdShow() {
                        reporter?.reportShow()
                    }
                    override fun onAdVideoBarClick() {
                        reporter?.reportClick()
                    }
                    override fun onAdClose() {
                        reporter?.reportClose(0)
                    }
                    override fun onRewardVerify(rewardVerify: Boolean, rewardAmount: Int, rewardName: String?, errorCode: Int, errorMsg: String?) {

                    }
                    override fun onRewardArrived(rewardVerify: Boolean, rewardAmount: Int, rewardBundle: Bundle?) {
                        reporter?.reportReward(rewardVerify, rewardAmount, rewardBundle)
                    }
                    override fun onSkippedVideo() {
                        reporter?.reportSkip()
                    }
                    override fun onVideoComplete() {
                    }
                    override fun onVideoError() {
                    }
                })
                reporter?.reportLoaded()
                ad.showRewardVideoAd(activity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, scene)
            }
        })
    }
}
