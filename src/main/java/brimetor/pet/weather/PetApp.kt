package brimetor.pet.weather

import analysis.AnalysisConfig
import analysis.AnalysisManager
import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import app.device.DeviceInfo
import app.device.DevicePlugin
import app.device.getChannel
import app.push.PushManager
import app.startup.AnalysisContract
import app.startup.PrivacyState
import social.core.Platform
import social.core.SocialPlatformConfig
import social.core.Socials

class PetApp : Application() {
    private lateinit var contracts: List<AnalysisContract>
    private var consented = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        DevicePlugin.loadSecurityLib(base)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        DEBUG = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        processName = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) getProcessName() else null) ?: packageName
        Socials.register(Platform.Wechat, SocialPlatformConfig(setting("wechat_app_id", R.string.wechat_app_id)))
            .register(Platform.QQ, SocialPlatformConfig(setting("qq_app_id", R.string.qq_app_id)))
            .register(Platform.Alipay, SocialPlatformConfig(""))
        val analysis = AnalysisManager.create(
            AnalysisConfig(
                umAppKey = setting("um_app_key", R.string.um_app_key),
                talkingDataKey = setting("talking_data_key", R.string.talking_data_key),
                channel = getChannel(),
                uploadUrl = setting("upload_url", R.string.upload_url),
                debug = DEBUG
            )
        )
        contracts = listOf(analysis, DeviceInfo.instance, PushManager.getInstance())
        contracts.forEach { it.preInit(this, DEBUG); it.onAppCreated(this, DEBUG) }
        contracts.forEach { it.init(this); it.onAttach(this) }
        if (PrivacyState.isAgreed()) onPrivacyAgreed()
    }

    /** Runs the consent phase of the startup contracts, once a process. */
    fun onPrivacyAgreed() {
        if (consented) return
        consented = true
        contracts.forEach { it.onAppStarted(this); it.onStart(this); it.onUserAuthorized(this) }
    }

    /** A setting from res/values/strings.xml; a run points it elsewhere with -Dpet.<name>=... */
    private fun setting(name: String, id: Int): String = System.getProperty("pet.$name") ?: getString(id)

    companion object {
        var processName: String = ""
            private set
        var DEBUG = false
            private set
        private lateinit var instance: PetApp

        fun getInstance(): PetApp = instance
    }
}
