/*
 * Declares the contract each platform integration implements for install checks, login, share,
 * pay, activity results and setup. Socials reaches it through one cached, configured instance per
 * platform. Share, pay, activity-result handling, availability and cancel have defaults that
 * report nothing done, so a provider overrides only what its platform supports.
 */
package app.share.provider

import android.app.Activity
import android.content.Context
import android.content.Intent
import social.core.AuthResponse
import social.core.Platform
import social.core.SocialPlatformConfig

interface SocialProvider {

    /**
     * 平台应用是否安装
     */
    fun isInstalled(): Boolean

    /**
     * 登陆
     */
    suspend fun login(context: Context): AuthResponse?

    /**
     * 分享
     */
    suspend fun share(context: Context, data : ShareData,
                      platform: Platform, callback: (Int) -> Unit
    ) : Boolean {
        return false
    }

    /**
     * 支付
     */
    suspend fun pay(activity: Activity,platform: Platform,payInfo: String, callback: (PayResult) -> Unit
    ) : Boolean {
        // The default still invokes the callback with a notsupport result, so a caller waiting on
        // the callback gets an answer.
        callback(PayResult.notSupported(platform))
        return false
    }

    /**
     * Activity Result
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    /**
     * 初始化
     * @param context 上下文 推荐 Application
     */
    fun configure(context: Context, config: SocialPlatformConfig?)

    fun isAvailable(): Boolean {
        return false;
    }

    /**
     * Cancels a pending request; true when there was one.
     */
    fun cancelPending(): Boolean = false
}
