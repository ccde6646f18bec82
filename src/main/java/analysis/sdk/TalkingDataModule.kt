/*
 * Forwards errors and events to the TalkingData SDK once init has started it with a non-blank key.
 * Before that, or with a blank key, both calls are silently dropped.
 */
package analysis.sdk

import android.app.Application
import android.content.Context
import analysis.AnalysisConfig
import analysis.AnalysisModule
import app.device.getChannel
import com.tendcloud.tenddata.TalkingDataSDK

class TalkingDataModule : AnalysisModule() {
    private var initialized = false
    override fun reportError(ctx: Context, error: String) {
        if (!initialized) return
        TalkingDataSDK.onError(ctx, Throwable(error))
    }


    override fun init(ctx: Application, config: AnalysisConfig) {
        if (config.talkingDataKey.isBlank()) return
        TalkingDataSDK.init(ctx, config.talkingDataKey, ctx.getChannel(), "")
        // From here on the SDK also reports uncaught exceptions by itself.
        TalkingDataSDK.setReportUncaughtExceptions(true)
        initialized = true
    }

    override fun onEvent(ctx: Context, name: String, map: Map<String, String>?) {
        if (!initialized) return
        // Each event is sent with a value of 0.0 and the map as its attributes.
        TalkingDataSDK.onEvent(ctx, name, 0.0, map)
    }
}
