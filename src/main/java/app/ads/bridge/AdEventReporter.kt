/*
 * Binds a fixed platform, position id and tag to an AdListener so each ad lifecycle event is
 * forwarded with one call. Every report method passes those three stored values first, then its
 * own arguments, to the matching listener method.
 */
package app.ads.bridge

import android.os.Bundle

class AdEventReporter constructor(
    private val platform: String,
    private val posId: String,
    private val tag: String,
    private val listener: AdListener,
) {

    fun reportRequest() {
        listener.onRequest(platform, posId, tag)
    }

    fun reportError(code: Int, message: String?) {
        listener.onError(platform, posId, tag, code, message)
    }

    fun reportLoaded() {
        listener.onLoaded(platform, posId, tag)
    }

    fun reportShow() {
        listener.onShow(platform, posId, tag)
    }

    fun reportClick() {
        listener.onClick(platform, posId, tag)
    }

    /**
     * type is passed through unchanged; the reward video flow in Pangle always reports 0.
     */
    fun reportClose(type: Int) {
        listener.onClose(platform, posId, tag, type)
    }

    fun reportReward(verify: Boolean, amount: Int, extra: Bundle?) {
        listener.onReward(platform, posId, tag, verify, amount, extra)
    }

    fun reportSkip() {
        listener.onSkip(platform, posId, tag)
    }
}
