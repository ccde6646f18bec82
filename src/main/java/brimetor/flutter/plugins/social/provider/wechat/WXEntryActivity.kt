/*
 * Receives WeChat SDK intents and hands each one to the Wechat social provider, passing the
 * activity itself as the IWXAPIEventHandler. onReq and onResp forward each event to that same
 * provider and then close the activity.
 */
package brimetor.flutter.plugins.social.provider.wechat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import social.core.Platform
import social.core.Socials
import social.provider.wechat.WechatSocialProvider
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Looked up on first use, once the activity has a context; the cast throws if the Wechat
     * provider has another type.
     */
    private val provider by lazy {
        Socials.getProvider(this, Platform.Wechat) as WechatSocialProvider
    }

    private fun handleIntent(intent: Intent) {
        provider.handleIntent(intent, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent is stored first, so this.intent and later reads of intent see it instead
        // of the launch intent.
        setIntent(intent)
        handleIntent(this.intent)
    }

    override fun onReq(req: BaseReq?) {
        provider.onReq(req)
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        provider.onResp(resp)
        finish()
    }
}
