// Stand-in for the Pangle ads SDK's TTAdConfig (SDK not served by any registry): only the app id
// matters to this stand-in; the other options are accepted and have nothing to act on.
package com.bytedance.sdk.openadsdk

class TTAdConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""

        fun appId(appId: String) = apply { this.appId = appId }
        fun useTextureView(use: Boolean) = this
        fun appName(name: String) = this
        fun titleBarTheme(theme: Int) = this
        fun allowShowNotify(allow: Boolean) = this
        fun debug(debug: Boolean) = this
        fun directDownloadNetworkType(vararg types: Int) = this
        fun supportMultiProcess(support: Boolean) = this
        fun build() = TTAdConfig(appId)
    }
}
