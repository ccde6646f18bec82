/*
 * Sends errors and events to the Umeng SDK, calling its preInit from module preInit and its full
 * init from module init with the same key and channel.
 */
package analysis.sdk

import android.app.Application
import android.content.Context
import analysis.AnalysisConfig
import analysis.AnalysisModule
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure

class UmengModule : AnalysisModule() {

    override fun preInit(app: Application, config: AnalysisConfig) {
        UMConfigure.preInit(app, config.umAppKey, config.channel)
    }

    /**
     * Unlike the TalkingData module, there is no key check or ready flag, so calls go straight to
     * the SDK.
     */
    override fun reportError(ctx: Context, error: String) {
        MobclickAgent.reportError(ctx, error)
    }

    override fun init(ctx: Application, config: AnalysisConfig) {
        UMConfigure.init(
            ctx, config.umAppKey, config.channel, UMConfigure.DEVICE_TYPE_PHONE, ""
        )
    }

    override fun onEvent(ctx: Context, name: String, map: Map<String, String>?) {
        // A null map uses the onEvent overload that takes no attributes.
        if (map == null) {
            MobclickAgent.onEvent(ctx, name)
        } else {
            MobclickAgent.onEventObject(ctx, name, map)
        }
    }
}
