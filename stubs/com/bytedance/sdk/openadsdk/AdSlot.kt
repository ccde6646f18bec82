// Stand-in for the Pangle ads SDK's AdSlot (SDK not served by any registry): blank ads need only
// the code id; sizes, user and extras are accepted.
package com.bytedance.sdk.openadsdk

class AdSlot private constructor(val codeId: String) {
    class Builder {
        private var codeId = ""

        fun setCodeId(codeId: String) = apply { this.codeId = codeId }
        fun setImageAcceptedSize(width: Int, height: Int) = this
        fun setExpressViewAcceptedSize(width: Float, height: Float) = this
        fun setAdLoadType(type: TTAdLoadType) = this
        fun setUserID(userId: String) = this
        fun setMediaExtra(extra: String) = this
        fun setOrientation(orientation: Int) = this
        fun build() = AdSlot(codeId)
    }
}
