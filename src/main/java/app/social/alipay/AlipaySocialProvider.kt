/*
 * Bridges the shared SocialProvider contract to Alipay payment: login is refused, installation is
 * reported as false and configuration is ignored, so only pay does real work. Pay blocks on the
 * Alipay task off the main thread, then hands the result to the caller's callback on the main
 * thread.
 */
package app.social.alipay

import android.app.Activity
import android.content.Context
import app.share.provider.PayResult
import app.share.provider.SocialProvider
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import social.core.AuthResponse
import social.core.Platform
import social.core.SocialPlatformConfig

class AlipaySocialProvider : SocialProvider {
    override fun configure(ctx: Context, config: SocialPlatformConfig?) {}

    override fun isInstalled(): Boolean = false

    override suspend fun login(context: Context): AuthResponse {
        return AuthResponse(false, platform = Platform.Alipay, msg = "not support")
    }

    override suspend fun pay(activity: Activity, platform: Platform, orderInfo: String, callback: (PayResult) -> Unit): Boolean {
        return withContext(Dispatchers.IO) {
            // Any exception from the payment task becomes a null result, which is still passed to
            // PayResult.fromAlipayResult, so the callback runs on failure too.
            val result = runCatching {
                PayTask(activity).payV2(orderInfo, false)
            }.getOrNull()
            // The result is delivered on the main thread
            withContext(Dispatchers.Main) {
                callback(PayResult.fromAlipayResult(result))
            }
            true
        }
    }
}
