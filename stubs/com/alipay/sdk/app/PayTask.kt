// Stand-in for the Alipay SDK's PayTask (SDK not served by any registry): it cannot pay, so every
// order comes back unpaid (6001).
package com.alipay.sdk.app

import android.app.Activity

class PayTask(activity: Activity) {
    fun payV2(orderInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "memo" to "stand-in Alipay SDK does not pay", "result" to "")
}
