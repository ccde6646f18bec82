/*
 * Connects the shared SocialProvider contract to the QQ SDK for login and for sharing to QQ or
 * QZone. configure must run first: it stores the context and creates tencentApi, which
 * isInstalled, login and share depend on. Login and share both park an IUiListener in uiListener.
 * The host routes activity results through handleActivityResult so the SDK can reach that
 * listener, and cancelPending can fire its cancel path early.
 */
package app.social.qq

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.share.provider.ShareData
import app.share.provider.SocialProvider
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import social.core.AuthResponse
import social.core.Platform
import social.core.SocialPlatformConfig

class QQSocialProvider : SocialProvider {
    /**
     * Null until configure succeeds; share can use it with !! because its isInstalled check
     * already returns false while it is null.
     */
    var tencentApi: Tencent? = null
    lateinit var context: Context
    /**
     * Holds the one pending login or share listener; each new request overwrites it, and every
     * listener path clears it once it fires.
     */
    var uiListener: IUiListener? = null

    /**
     * Fires the pending listener's cancel path, so a waiting login resumes with its cancel
     * response and a share callback receives -1, then reports true; with nothing pending it defers
     * to the default.
     */
    override fun cancelPending(): Boolean {
        if (uiListener != null) {
            uiListener?.onCancel()
            uiListener = null
            return true
        }
        return super.cancelPending()
    }

    override suspend fun login(context: Context): AuthResponse {
        return suspendCancellableCoroutine {
            if (isInstalled().not()) {
                it.resume(AuthResponse(false, platform = Platform.QQ, msg = "未安装QQ"))
                return@suspendCancellableCoroutine
            }
            Tencent.setIsPermissionGranted(true)
            val hostActivity = ActivityUtils.findActivity(context)
            val api = tencentApi
            if (hostActivity != null && api != null) {
                // Resumes the coroutine at most once, so a second SDK callback or a late
                // cancelPending is ignored instead of resuming twice.
                fun authCallback(value: AuthResponse) {
                    if (it.isCompleted.not() && it.isCancelled.not()) {
                        it.resume(value)
                        uiListener = null
                    }
                }
                uiListener = object : IUiListener {
                    override fun onComplete(obj: Any?) {
                        uiListener = null
                        // Only a JSONObject payload carries the token and openid; any other
                        // payload goes through onError with a null error, giving the generic
                        // failure message.
                        if (obj is JSONObject) {
                            authCallback(
                                AuthResponse(
                                    success = true,
                                    accessToken = obj.optString("access_token"),
                                    openId = obj.optString("openid"),
                                    platform = Platform.QQ
                                )
                            )
                        } else {
                            onError(null)
                        }
                    }

                    override fun onWarning(i: Int) {
                    }

                    override fun onError(e: UiError?) {
                        uiListener = null
                        authCallback(
                            AuthResponse(
                                success = false,
                                platform = Platform.QQ,
                                msg = e?.errorMessage ?: "发生了错误"
                            )
                        )
                    }

                    override fun onCancel() {
                        uiListener = null
                        authCallback(AuthResponse(success = false, platform = Platform.QQ, msg = "取消登录"))
                    }
                }
                // The coroutine stays suspended until a listener method fires, either through
                // handleActivityResult or cancelPending.
                api.login(hostActivity, "get_simple_userinfo", uiListener)
            } else {
                it.resume(AuthResponse(false, platform = Platform.QQ, msg = "登录失败-1"))
            }
        }
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Lends the SDK the pending listener; when the SDK claims the result, the listener is
        // dropped so it cannot fire again.
        return if (Tencent.onActivityResultData(requestCode, resultCode, data, uiListener)) {
            uiListener = null
            true
        } else {
            false
        }
    }

    override suspend fun share(context: Context, shareData: ShareData, platform: Platform, callback: (Int) -> Unit): Boolean {
        val activity = ActivityUtils.findActivity(context) ?: return false
        if (isInstalled().not()) {
            return false
        }
        if (Tencent.isSupportShareToQQ(context).not() && platform == Platform.QQ) {
            return false
        }
        if (platform == Platform.QZONE) {
            if (Tencent.isSupportPushToQZone(context).not()) {
                return false
            }
        }
        val params = Bundle()
        // Types 0 and 2 become link shares (req_type 1) with title, summary and target URL; type 1
        // becomes an image share (req_type 5). A value starting with http goes out as imageUrl,
        // anything else as imageLocalUrl, and a null field falls back to the path helper.
        when (shareData.type) {
            2, 0 -> {
                params.putInt("req_type", 1)
                params.putString("title", shareData.title)
                params.putString("summary", shareData.description)
                params.putString("targetUrl", shareData.url)
                shareData.thumb?.let { thumb ->
                    if (thumb.startsWith("http")) {
                        params.putString("imageUrl", thumb)
                    } else {
                        params.putString("imageLocalUrl", thumb)
                    }
                } ?: shareData.getThumbPath(context)?.let { thumb ->
                    params.putString("imageLocalUrl", thumb)
                }
            }
            1 -> {
                shareData.image?.let { image ->
                    if (image.startsWith("http")) {
                        params.putString("imageUrl", image)
                    } else {
                        params.putString("imageLocalUrl", image)
                    }
                } ?: shareData.getImagePath(context)?.let { image ->
                    params.putString("imageLocalUrl", image)
                }
                params.putInt("req_type", 5)
            }
        }
        // Empty only when no branch matched, e.g. type 3, since both branches always put req_type.
        if (params.isEmpty) {
            return false
        }
        Tencent.setIsPermissionGranted(true)
        // cflag 1 targets QZone; every other platform gets 2.
        if (platform == Platform.QZONE) {
            params.putInt("cflag", 1)
        } else {
            params.putInt("cflag", 2)
        }
        uiListener = QQShareListener(callback)
        tencentApi!!.shareToQQ(activity, params, uiListener)
        // 0 means the share screen was launched; QQShareListener later reports 1 on completion and
        // -1 on error or cancel.
        callback(0)
        return true
    }

    private inner class QQShareListener(private val callback: (Int) -> Unit) : IUiListener {
        override fun onComplete(obj: Any?) {
            uiListener = null
            callback(1)
        }

        override fun onWarning(i: Int) {

        }

        override fun onError(e: UiError?) {
            uiListener = null
            callback(-1)
        }

        override fun onCancel() {

            uiListener = null
            callback(-1)
        }
    }

    override fun configure(ctx: Context, config: SocialPlatformConfig?) {
        context = ctx
        if (config == null) {
            throw RuntimeException("没有配置微信平台信息，请注意检查！！！")
        }
        // The file provider authority comes from the package name, e.g. com.example.app gives
        // com.example.app.fileprovider.
        tencentApi = Tencent.createInstance(
            config.appId,
            ctx.applicationContext,
            "${ctx.packageName}.fileprovider",
        )
    }

    override fun isInstalled(): Boolean {
        // Reports false until configure has created tencentApi.
        return tencentApi?.isQQInstalled(context) ?: false
    }

}
