/*
 * Acts as the single entry point that routes login, pay, share and activity results to a platform
 * provider. Configs registered per base platform are kept in configMap. getProvider lazily
 * instantiates the provider class from classMap by reflection, configures it with the stored
 * config and caches it in handlerMap. register must therefore run before the first getProvider
 * call for a platform, because a cached provider is not configured again.
 */
package social.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import app.share.provider.PayResult
import app.share.provider.ShareData
import app.share.provider.SocialProvider
import app.social.alipay.AlipaySocialProvider
import app.social.qq.QQSocialProvider
import social.provider.wechat.WechatSocialProvider

object Socials {

    val classMap by lazy {
        mapOf(
            Platform.Wechat to WechatSocialProvider::class.java,
            Platform.QQ to QQSocialProvider::class.java,
            Platform.Alipay to AlipaySocialProvider::class.java
        )
    }
    val configMap by lazy { mutableMapOf<Platform, SocialPlatformConfig>() }
    val handlerMap by lazy { mutableMapOf<Platform, SocialProvider>() }
    fun isInstalled(context: Context, platform: Platform) : Boolean  {
        return getProvider(context, platform)?.isInstalled() ?: false
    }
    // 依次检查已创建的平台，遇到可用的即停止
    fun checkAvailable(){
        // The loop stops at the first provider whose isAvailable returns true, and nothing is
        // returned to the caller.
        for (l in handlerMap.values){
            if(l.isAvailable()){
                break
            }
        }
    }
    /**
     * 第三方登录
     * @param context 上下文Act 或者 fragment
     * @param platform 平台
     */
    suspend fun login(context: Context,platform : Platform): AuthResponse? {
        val provider = getProvider(context, platform)
        return provider?.login(context)
    }

    /**
     * 第三方支付
     * @param activity Act 上下文
     * @param platform 平台
     */
    suspend fun pay(activity: Activity, platform: Platform, payInfo: String, callback: (PayResult) -> Unit): Boolean {
        // Only the application context is used for the provider lookup, while the activity itself
        // is passed on to the provider.
        val context = activity.applicationContext
        val provider = getProvider(context, platform)
        return provider?.pay(activity,platform, payInfo, callback) ?: false
    }

    /**
     * Share
     * @param context Act 或者 fragment
     * @param platform 平台
     */
    suspend fun share(context: Context, platform: Platform, data: ShareData, callback: (Int) -> Unit): Boolean {
        val provider = getProvider(context, platform)
        return provider?.share(context, data, platform, callback) ?: false
    }

    // 按基础平台创建并缓存实例
    fun getProvider(ctx: Context, platform: Platform): SocialProvider? {
        val basePlatform = platform.toBasePlatform()
        // A cached provider is returned without locking. On a miss, the check is repeated under
        // the lock so that concurrent misses create only one instance.
        return if (handlerMap.containsKey(basePlatform)) {
            handlerMap[basePlatform]
        } else synchronized(handlerMap) {
            // A platform missing from classMap yields null. If configMap has no entry for the
            // platform, configure receives null.
            if (!handlerMap.containsKey(basePlatform) && classMap.containsKey(basePlatform)) {
                val socialProvider =
                    classMap[basePlatform]?.asSubclass(SocialProvider::class.java)?.newInstance()
                socialProvider?.run {
                    configure(ctx.applicationContext, configMap[basePlatform])
                    handlerMap[basePlatform] = this
                }
            }
            handlerMap[basePlatform]
        }
    }


    /**
     * 登录配置
     */
    fun register(platform: Platform, config: SocialPlatformConfig): Socials {
        // Keyed by base platform so it matches the key getProvider looks up.
        configMap[platform.toBasePlatform()] = config
        return this
    }

    /**
     * 三方登录Activity Result
     */
    fun handleActivityResult( requestCode: Int, resultCode: Int,data : Intent?): Boolean {
        // Providers are asked in map order, and the first one that returns true claims the result.
        for (l in handlerMap.values){
            if(l.handleActivityResult( requestCode, resultCode,data )){
                return true
            }
        }
        return false
    }

}
