// Stand-in for the Pangle ads SDK's TTAdSdk (SDK not served by any registry): init succeeds for a
// non-empty app id, reported on the main looper.
package com.bytedance.sdk.openadsdk

import android.content.Context
import android.os.Handler
import android.os.Looper

internal fun postMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}

object TTAdSdk {
    private var initialized = false
    private val manager = TTAdManager()

    interface InitCallback {
        fun success()
        fun fail(code: Int, message: String?)
    }

    @JvmStatic
    fun isInitSuccess(): Boolean = initialized

    @JvmStatic
    fun init(context: Context, config: TTAdConfig, callback: InitCallback?) {
        postMain {
            if (config.appId.isNotEmpty()) {
                initialized = true
                callback?.success()
            } else {
                callback?.fail(-1, "appId is empty")
            }
        }
    }

    @JvmStatic
    fun getAdManager(): TTAdManager = manager
}
