// Stand-in for the Pangle ads SDK's TTAdManager (SDK not served by any registry).
package com.bytedance.sdk.openadsdk

import android.content.Context

class TTAdManager internal constructor() {
    fun createAdNative(context: Context): TTAdNative = TTAdNative(context)
}
