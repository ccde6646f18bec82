// Stand-in for the QQ Open SDK's UiError (SDK not served by any registry).
package com.tencent.tauth

class UiError(
    @JvmField val errorCode: Int,
    @JvmField val errorMessage: String?,
    @JvmField val errorDetail: String?,
) {
    override fun toString() = "UiError(code=$errorCode, msg=$errorMessage, detail=$errorDetail)"
}
