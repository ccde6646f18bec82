/*
 * Singleton that starts JPush when the app is created and forwards push tokens to a weakly held
 * plugin listener. onAppCreated must run first, since it stores the context that getRegistrationId
 * reads; onUserAuthorized later grants collection consent when not in debug mode.
 */
package app.push

import android.app.Application
import android.content.Context
import android.util.Log
import app.device.getChannel
import app.startup.AnalysisContract
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import brimetor.pet.weather.PetApp
import java.lang.ref.WeakReference

class PushManager private constructor() : AnalysisContract {
    /**
     * 插件层回调
     */
    var pluginRef: WeakReference<TokenListener>? = null

    /**
     * 上下文
     */
    private var appContext: Context? = null

    private var debugMode = false


    fun getRegistrationId(): String? {
        return JPushInterface.getRegistrationID(appContext)
    }

    override fun onAppCreated(appContext: Application, debug: Boolean) {
        this.appContext = appContext
        this.debugMode = debug
        Log.d("Flutter-Push", "onAppCreated init With $debug  ${PetApp.DEBUG}")
        // In debug mode collection consent is granted here; otherwise it waits for
        // onUserAuthorized.
        JCollectionAuth.setAuth(appContext, debug)
        JPushInterface.setDebugMode(false)
        JPushInterface.setChannel(appContext, appContext.getChannel())
        JPushInterface.init(appContext)
    }

    override fun onUserAuthorized(appContext: Application) {
        if (!debugMode) {
            JCollectionAuth.setAuth(appContext, true)
        }
    }


    fun dispatchToken(token: String) {
        // Tokens that arrive before a listener is set, or after it is collected, are dropped.
        pluginRef?.get()?.onToken(token)
    }

    companion object {
        @get:JvmName("lazyInstance") private val instance by lazy { PushManager() }
        fun getInstance(): PushManager = instance
    }
}
