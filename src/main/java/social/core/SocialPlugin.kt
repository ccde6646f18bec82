/*
 * Bridges Flutter method calls to Socials for install checks, login, sharing and payment, and
 * opens QQ chat or group-join links by intent. The platform argument of each call is an index into
 * Platform.values(). Auth, share and pay run in coroutines on the main scope and reply to the
 * MethodChannel.Result from inside them. When Dart passes an _event_token, the later outcomes of
 * share and pay go to dispatchEvent with that token. Resuming the plugin's current activity
 * triggers Socials.checkAvailable.
 */
package social.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.flutter.plugin.base.AnalysisChannelPlugin
import app.share.provider.ShareData
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Delegating CoroutineScope to MainScope means every launch below starts on the main thread, where
 * MethodChannel replies are expected.
 */
class SocialPlugin : AnalysisChannelPlugin("fplugin.social/channel", "fplugin.social/events"), CoroutineScope by MainScope() {

    override fun onMethodCall(context: Context, call: MethodCall, result: MethodChannel.Result) {
        when(call.method){
            "isInstall" -> {
                // A missing argument becomes -1, so getOrNull returns null and the call fails with
                // code -1. A value of 5 is past Alipay (index 4) and fails the same way.
                val platformCode = call.argument<Int>("platform") ?: -1
                val platform = Platform.values().getOrNull(platformCode)
                if (platform == null) {
                    result.error("-1", "没有这个平台,请检查", null)
                    return
                }
                result.success(Socials.isInstalled(context, platform))
            }
            "auth" -> {
                startAuth(context, call, result)
            }
            "share" -> {
                startShare(context, call, result)
            }
            "pay" -> {
                startPay(context, call, result)
            }
            "openChat" -> {
                // An absent uid becomes an empty string and is still put into the chat link; the
                // reply is true only if startActivity did not throw.
                val uid = call.argument<String>("uid") ?: ""
                if (openChat(context, uid)) {
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            "join_qq" -> {
                val key = call.argument<String>("key") ?: ""
                if (joinQqGroup(context, key)) {
                    result.success(true)
                } else {
                    result.success(false)
                }
            }
            else -> {
                // Unknown method names get the standard not-implemented reply instead of an error.
                result.notImplemented()
            }
        }
    }

    /**
     * Returns the launched Job, not the answer. A missing platform, payString or activity replies
     * false rather than a channel error.
     */
    private fun startPay(context: Context, call: MethodCall, result: MethodChannel.Result) = launch {
        val platform = Platform.values().getOrNull(call.argument<Int>("platform") ?: -1)
        if (platform == null) {
            result.success(false);
            return@launch
        }
        val payString = call.argument<String>("payString")
        if (payString == null) {
            result.success(false);
            return@launch
        }
        val token = call.argument<Any>("_event_token")
        // Payment requires an Activity, while share and auth fall back to the plugin context.
        val act = getActivity() ?: run {
            result.success(false)
            return@launch
        }
        // The lambda forwards the later payment outcome as a map event, passing true as the third
        // argument. Whatever Socials.pay returns directly is the method reply.
        val payResult = Socials.pay(act, platform, payString) { payResult ->
            if (token != null) {
                dispatchEvent(token, payResult.toMap(), true)
            }
        }
        result.success(payResult)
    }

    private fun startShare(context: Context, call: MethodCall, result: MethodChannel.Result) = launch {
        val platform = Platform.values().getOrNull(call.argument<Int>("platform") ?: -1)
        if (platform == null) {
            result.success(false)
            return@launch
        }
        val shareData = call.argument<Map<String, Any>>("data")
        if (shareData == null) {
            result.success(false)
            return@launch
        }
        // fromMap can reject the map, so both a missing map and an unparsable one reply false.
        val data = ShareData.fromMap(shareData)
        if (data == null) {
            result.success(false)
            return@launch
        }
        val token = call.argument<Any>("_event_token")

        val act = getActivity()

        // The callback sends the raw error code as the event payload, with errorCode != 0 as the
        // third argument; a code of 0 gives false.
        val ret = Socials.share(act ?: context, platform, data) { errorCode ->
            if (token != null) {
                dispatchEvent(token, errorCode, errorCode != 0)
            }
        }
        result.success(ret)
    }

    private fun startAuth(context: Context, call: MethodCall, result: MethodChannel.Result) = launch {
        val platform = Platform.values().getOrNull(call.argument<Int>("platform") ?: -1)
        if (platform == null) {
            // Unlike share and pay, an unknown platform here is a channel error, not false.
            result.error("-1", "没有这个平台,请检查", null)
            return@launch
        }
        val act: Activity? = getActivity()
        val response = Socials.login(act ?: context, platform)
        // A null login result is turned into a failed AuthResponse map, so every known platform
        // gets a map back.
        if (response == null) {
            result.success(AuthResponse(false, platform = platform, msg = "不支持当前平台").toMap())
            return@launch
        }
        result.success(response.toMap())
    }

    //加群
    private fun joinQqGroup(context: Context, key: String): Boolean {
        val intent = Intent()
        // The key is placed into a URL that is already percent-encoded and is used exactly as
        // given.
        val data = Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D$key")
        intent.data = data
        return try {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so
            // the flag is added only when no activity is attached.
            if (getActivity() == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            (getActivity()
                    ?: context).startActivity(intent)
            true
        } catch (e: Exception) {
            // 未安装手Q或安装的版本不支持
            false
        }
    }

    //打开qq私聊
    private fun openChat(context: Context, uid: String): Boolean {
        // Builds a VIEW intent on the QQ chat scheme with the uid as uin, using the same start and
        // fallback logic as joinQqGroup.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=$uid")
        }
        return try {
            if (getActivity() == null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            (getActivity()
                    ?: context).startActivity(intent)
            true
        } catch (e: Exception) {
            // 未安装手Q或安装的版本不支持
            false
        }
    }

    override fun onActivityResumed(activity: Activity) {
        super.onActivityResumed(activity)
        // Only the activity this plugin currently holds triggers the check; other activities
        // resuming are ignored.
        if (getActivity() == activity) {
            Socials.checkAvailable()
        }
    }
}
