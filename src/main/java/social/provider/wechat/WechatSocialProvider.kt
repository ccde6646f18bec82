/*
 * Connects the shared social-provider interface to the WeChat open SDK for login, payment and
 * sharing. configure builds and registers the IWXAPI and must run first. Login, pay and share each
 * send an SDK request and park a callback in one of three single-slot fields. WeChat's replies
 * come back through handleIntent, which hands the intent to the SDK so it calls onReq or onResp on
 * the given handler; those route each reply to the matching slot and clear it. cancelPending
 * drains one waiting slot per call.
 */
package social.provider.wechat

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import org.json.JSONObject
import social.core.AuthResponse
import social.core.Platform
import social.core.SocialPlatformConfig
import app.share.provider.PayResult
import app.share.provider.ShareData
import app.share.provider.SocialProvider

class WechatSocialProvider : SocialProvider, IWXAPIEventHandler {

    /**
     * Only one share can wait at a time; a new share replaces it, and a replaced request's
     * onResult then does nothing because it no longer matches this slot.
     */
    private var pendingRequest: PendingRequest? = null

    /**
     * Post-incremented to build share transaction ids, so the first share is share-0, the next
     * share-1.
     */
    private var shareCounter = 0
    /**
     * Set only by configure; handleIntent checks initialisation, but isInstalled and every call
     * built on it assume configure already ran.
     */
    private lateinit var wxApi: IWXAPI
    /**
     * Stored only after a pay request was accepted; cleared by onResp on a PayResp or by
     * cancelPending.
     */
    private var payCallback: ((PayResult) -> Unit)? = null
    /**
     * Set by login while it is suspended; invoking it resumes that coroutine.
     */
    private var authCallback: ((AuthResponse) -> Unit)? = null

    override fun configure(ctx: Context, config: SocialPlatformConfig?) {
        // A missing config fails fast instead of creating an API with no app id.
        if (config == null) throw RuntimeException("没有配置微信平台信息，请注意检查！！！")
        val iwxapi = WXAPIFactory.createWXAPI(ctx, config.appId)
        iwxapi.registerApp(config.appId)
        // The receiver captures iwxapi and config and re-registers the app id each time this
        // broadcast arrives.
        ctx.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // 将该app注册到微信
                iwxapi.registerApp(config.appId)
            }
        }, IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"))

        // Assigned last; until here handleIntent skips intents because wxApi is still
        // uninitialised.
        wxApi = iwxapi
    }

    override fun isInstalled(): Boolean {
        return wxApi.isWXAppInstalled
    }

    override suspend fun login(context: Context): AuthResponse {
        // When WeChat is missing, a failed AuthResponse is returned at once and no request is
        // sent.
        return if (isInstalled()) {
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            wxApi.sendReq(req)
            // Suspends until handleAuthResponse or cancelPending invokes authCallback; the
            // isActive check avoids resuming a cancelled coroutine, and the slot is cleared after
            // a resume.
            suspendCancellableCoroutine { cont ->
                authCallback = {
                    if (cont.isActive) {
                        cont.resume(it)
                        authCallback = null
                    }
                }
            }
        } else {
            AuthResponse(false, platform = Platform.Wechat, msg = "未安装微信")
        }

    }

    override suspend fun pay(
        activity: Activity,
        platform: Platform,
        payload: String,
        callback: (PayResult) -> Unit
    ): Boolean {
        return if (isInstalled()) {
            // Malformed JSON becomes null instead of throwing, which then fails the validity check
            // below.
            val json = runCatching {
                JSONObject(payload)
            }.getOrNull()

            // Only appid and sign are required; the remaining fields fall back to empty strings
            // through optString when absent.
            val isValid = json?.let {
                it.has("appid") && it.has("sign")
            } ?: false
            if (isValid) {
                val req = PayReq()
                req.appId = json?.optString("appid") ?: ""
                req.prepayId = json?.optString("prepayid") ?: ""
                req.nonceStr = json?.optString("noncestr") ?: ""
                req.packageValue = json?.optString("package") ?: ""
                req.partnerId = json?.optString("partnerid") ?: ""
                req.timeStamp = json?.optString("timestamp") ?: ""
                req.sign = json?.optString("sign") ?: ""
                // The callback is kept only if the SDK accepted the request; a refused send
                // returns false without calling it.
                if (wxApi.sendReq(req)) {
                    payCallback = callback
                    true
                } else {
                    false
                }
            } else {
                // Error paths report through the callback immediately as well as returning false.
                callback(PayResult.error(platform, "参数不完整"))
                false
            }
        } else {
            callback(PayResult.error(platform, "应用没有安装"))
            false
        }
    }

    /**
     *  只需要处理文本，图片，网页分享和会话和朋友圈。
     */
    override suspend fun share(
        context: Context,
        shareData: ShareData,
        platform: Platform,
        callback: (Int) -> Unit
    ): Boolean {
        // A missing app and an unknown share type both return false without calling the callback.
        if (!isInstalled()) return false
        val req = SendMessageToWX.Req()
        req.transaction = "share-" + shareCounter++
        req.scene = when (platform) {
            // Only WechatCircle goes to the timeline; every other platform, Wechat included,
            // shares into a chat session.
            Platform.WechatCircle -> SendMessageToWX.Req.WXSceneTimeline
            else -> SendMessageToWX.Req.WXSceneSession
        }
        // type selects the payload: 0 is text, 1 an image with thumbnail, 2 a web page with
        // thumbnail.
        val msg: WXMediaMessage = when (shareData.type) {
            // text
            0 -> {
                val textObj = WXTextObject()
                textObj.text = shareData.text ?: ""
                val msg = WXMediaMessage()
                msg.mediaObject = textObj
                msg.description = shareData.description ?: ""
                msg
            }
            // image
            1 -> {
                val bitmap = shareData.decodeImage()
                val imgObj = WXImageObject(bitmap)
                val msg = WXMediaMessage()
                msg.mediaObject = imgObj
                msg.description = shareData.description ?: ""
                msg.title = shareData.title ?: ""
                msg.setThumbImage(shareData.getThumbImage())
                msg
            }
            // web page
            2 -> {
                val textObj = WXWebpageObject()
                textObj.webpageUrl = shareData.url ?: ""
                val msg = WXMediaMessage(textObj)
                msg.description = shareData.description ?: ""
                msg.title = shareData.title ?: ""
                msg.setThumbImage(shareData.getThumbImage())
                msg
            }
            else -> return false
        }
        req.message = msg

        // onResult reads the current slot rather than itself, so it fires only while this request
        // is still pending and then empties the slot.
        pendingRequest = object : PendingRequest(req.transaction) {
            override fun onResult(result: Int) {
                pendingRequest?.let {
                    if (it.transaction == req.transaction) {
                        callback(result)
                        pendingRequest = null
                    }
                }
            }
        }

        // Callback values: 0 once WeChat accepts the request, later 1 for success, the SDK error
        // code on failure, or -1 from cancelPending.
        return if (wxApi.sendReq(req)) {
            callback(0)
            true
        } else {
            // Cleared so a failed send is not later reported by cancelPending.
            pendingRequest = null
            false
        }
    }

    /**
     * Success means errCode equals ERR_OK; the slot is not cleared here, because the callback
     * installed by login clears itself.
     */
    private fun handleAuthResponse(resp: SendAuth.Resp) {
        authCallback?.let { callback ->
            callback(
                AuthResponse(
                    resp.errCode == BaseResp.ErrCode.ERR_OK,
                    resp.code,
                    platform = Platform.Wechat,
                    msg = describeError(resp.errCode)
                )
            )
        }
    }

    fun handleIntent(intent: Intent?,eventHandler: IWXAPIEventHandler){
        // Intents arriving before configure are dropped instead of touching an uninitialised
        // wxApi.
        if (::wxApi.isInitialized){
            wxApi.handleIntent(intent,eventHandler)
        }
    }

    /**
     * Maps auth codes to user messages for success, denial and cancellation; any other value, say
     * -99, gives 未知错误:-99.
     */
    private fun describeError(code: Int): String {
        return when (code) {
            BaseResp.ErrCode.ERR_OK -> "授权成功"
            BaseResp.ErrCode.ERR_AUTH_DENIED -> "用户拒绝授权"
            BaseResp.ErrCode.ERR_USER_CANCEL -> "用户取消授权"
            else -> "未知错误:$code"
        }
    }

    /**
     * An incoming share request whose transaction matches the pending one reports 0, and onResult
     * then clears the slot.
     */
    override fun onReq(req: BaseReq?) {
        when (req) {
            is SendMessageToWX.Req -> {
                pendingRequest?.let {
                    if (it.transaction == req.transaction) {
                        it.onResult(0)
                    }
                }
            }
        }
    }

    /**
     * Any Throwable from a failed cast or a callback is printed and swallowed rather than thrown
     * back into the SDK's dispatch.
     */
    override fun onResp(resp: BaseResp?) {
        try {
            resp ?: return
            when {
                // Checked in order: auth by command type, then payment by response class, then
                // share replies whose transaction contains share.
                resp.type == ConstantsAPI.COMMAND_SENDAUTH -> {
                    handleAuthResponse(resp as SendAuth.Resp)
                }
                resp is PayResp -> {
                    payCallback?.let { callback ->
                        callback(PayResult.fromWechatResp(resp))
                        payCallback = null
                    }
                }
                resp.transaction?.contains("share") == true -> {
                    pendingRequest?.let { pendingRequest ->
                        if (pendingRequest.transaction == resp.transaction) {
                            // ERR_OK is reported as 1, keeping 0 for the earlier sent signal;
                            // other codes pass through unchanged.
                            when (resp.errCode) {
                                BaseResp.ErrCode.ERR_OK -> {
                                    pendingRequest.onResult(1)
                                }
                                else -> {
                                    pendingRequest.onResult(resp.errCode)
                                }
                            }
                            this.pendingRequest = null
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * Cancels at most one waiting operation per call, preferring share, then login, then payment,
     * and defers to the interface default when nothing waits.
     */
    override fun cancelPending(): Boolean {
        return pendingRequest?.let {
            it.onResult(-1)
            pendingRequest = null
            true
        } ?: authCallback?.let {
            it(AuthResponse(false, platform = Platform.Wechat))
            authCallback = null
            true
        } ?: payCallback?.let {
            // Payment cancellation is reported through a result built from a map whose
            // resultStatus is -1.
            it(PayResult.fromAlipayResult(mapOf("resultStatus" to "-1")))
            payCallback = null
            true
        } ?: super.cancelPending()
    }

}
