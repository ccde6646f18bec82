/*
 * Callback contract for ad lifecycle events, each identified by platform, position id and tag,
 * with later parameters carrying event-specific data such as error codes, close type or reward
 * details.
 */
package app.ads.bridge

import android.os.Bundle

interface AdListener {
    fun onRequest(platform: String, posId: String, tag: String)
    fun onError(platform: String, posId: String, tag: String, code: Int, message: String?)
    fun onLoaded(platform: String, posId: String, tag: String)
    fun onShow(platform: String, posId: String, tag: String)
    fun onClick(platform: String, posId: String, tag: String)
    fun onClose(platform: String, posId: String, tag: String, type: Int)
    fun onReward(platform: String, posId: String, tag: String, verify: Boolean, amount: Int, extra: Bundle?)
    fun onSkip(platform: String, posId: String, tag: String)
}
