/*
 * Drives the social plugin over its method channel and event channel as Dart would, in
 * Robolectric. Installed apps are faked through the shadow package manager. WeChat replies travel
 * through the SDK's `MMessageActV2` into the app's entry activities, and QQ replies come back as
 * an activity result. Each call returns a `Dart.Reply` at once; calls that wait for one of these
 * external replies are filled in only after `reply` or `qq` runs and the looper idles.
 */
package social.core

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import brimetor.pet.weather.Dart
import brimetor.pet.weather.MainActivity
import brimetor.pet.weather.wxapi.WXEntryActivity
import brimetor.pet.weather.wxapi.WXPayEntryActivity
import com.tencent.connect.common.Constants
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SocialTest {
    /**
     * Method channel for all calls; events are listened for on "fplugin.social/events", with
     * `_event_token` picking the listener.
     */
    private val ch = "fplugin.social/channel"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var act: MainActivity
    private lateinit var dart: Dart

    @Before
    fun start() {
        // `Socials.handlerMap` is shared across tests, so entries from an earlier test are dropped
        // before a new activity is built.
        Socials.handlerMap.clear()
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = Dart(act.getFlutterEngine()!!.dartExecutor)
    }

    /**
     * Fakes an installed app carrying `WX_SIG` and SDK build metadata; with these, `isInstall`
     * below turns true for "com.tencent.mm".
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().also {
        it.packageName = pkg
        it.signatures = arrayOf(Signature(WX_SIG))
        it.applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = pkg; metaData = Bundle().apply {
            putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000)
            putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.base.stub.WXPayEntryActivity")
        } }
    })

    /** WeChat's reply: [resp] handed to [cls] as the SDK's message intent. */
    private fun reply(resp: BaseResp, cls: Class<out Activity>) {
        // The response is serialised into the bundle the SDK's message intent carries, with the
        // token key added.
        val b = Bundle().also { resp.toBundle(it); it.putString("wx_token_key", "com.tencent.mm.openapi.token") }
        // Sends the reply aimed at this app's `cls`; the resulting activity start is then picked
        // up by `next`.
        MMessageActV2.send(app, MMessageActV2.Args().also { it.targetPkgName = app.packageName; it.targetClassName = cls.name; it.bundle = b; it.content = "" })
        // Creating the entry activity with that intent makes it hand the response to the plugin.
        Robolectric.buildActivity(cls, next(cls.name)).create()
        // Lets the plugin's result reach the pending `Reply` or event sink.
        Dart.idle()
    }

    /**
     * Discards started activities until one whose component class is `cls`, since other activities
     * may have been started first.
     */
    private fun next(cls: String): Intent {
        var i = shadowOf(app).nextStartedActivity
        while (i.component?.className != cls) i = shadowOf(app).nextStartedActivity
        return i
    }

    /**
     * Answers the QQ login or share screen the plugin launched, as a result delivered back to
     * `MainActivity`.
     */
    private fun qq(data: Intent) = shadowOf(act).receiveResult(next("com.tencent.open.agent.AgentActivity"), Activity.RESULT_OK, data)

    /**
     * Polls up to 101 times without failing; a timeout shows up in the assertion that follows.
     */
    private fun until(c: () -> Boolean) { for (n in 0..100) { Dart.idle(); if (c()) return; Thread.sleep(20) } }

    @Test
    fun isInstallAndOpen() {
        // With nothing installed, platforms 0 to 4 all report false.
        for (p in 0..4) assertEquals(false, dart.call(ch, "isInstall", mapOf("platform" to p)).value)
        install("com.tencent.mm")
        assertEquals(true, dart.call(ch, "isInstall", mapOf("platform" to 0)).value)
        // Platform 9 is not handled and gets the error code "-1".
        assertEquals("-1", dart.call(ch, "isInstall", mapOf("platform" to 9)).error)
        // Unresolvable activity starts now throw, so `openChat` returns false when no app can take
        // the intent.
        shadowOf(app).checkActivities(true)
        assertEquals(false, dart.call(ch, "openChat", mapOf("uid" to "1")).value)
    }

    @Test
    fun auth() {
        install("com.tencent.mm")
        // `r` is still pending here and is completed only by the reply on the next line.
        var r = dart.call(ch, "auth", mapOf("platform" to 0))
        reply(SendAuth.Resp().apply { code = "C1" }, WXEntryActivity::class.java)
        assertEquals(true to "C1", (r.value as Map<*, *>).let { it["success"] to it["authCode"] })
        r = dart.call(ch, "auth", mapOf("platform" to 0))
        reply(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }, WXEntryActivity::class.java)
        assertEquals("用户取消授权", (r.value as Map<*, *>)["msg"])
        // Platform 4 answers "not support" at once, with no external reply.
        assertEquals("not support", (dart.call(ch, "auth", mapOf("platform" to 4)).value as Map<*, *>)["msg"])
        install("com.tencent.mobileqq")
        r = dart.call(ch, "auth", mapOf("platform" to 1))
        // The QQ response is JSON whose `access_token` and `openid` come back as `accessToken` and
        // `openId`.
        qq(Intent().putExtra(Constants.KEY_RESPONSE, """{"access_token":"T","openid":"O"}"""))
        Dart.idle()
        assertEquals("T" to "O", (r.value as Map<*, *>).let { it["accessToken"] to it["openId"] })
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun share() {
        install("com.tencent.mm")
        install("com.tencent.mobileqq")
        // Two sinks with different tokens, so each share's events must reach only its own
        // listener.
        val w = dart.listen("fplugin.social/events", "w")
        val q = dart.listen("fplugin.social/events", "q")
        assertEquals(true, dart.call(ch, "share", mapOf("platform" to 0, "data" to mapOf("type" to 0, "text" to "hi"), "_event_token" to "w")).value)
        // The response names transaction "share-0", which must belong to the first share for `w`
        // to receive events.
        reply(SendMessageToWX.Resp().apply { transaction = "share-0" }, WXEntryActivity::class.java)
        // A finished share emits events 0 and then 1.
        assertEquals(listOf(0, 1), w.events)
        val r = dart.call(ch, "share", mapOf("platform" to 1, "data" to mapOf("type" to 2, "url" to "http://a.b"), "_event_token" to "q"))
        // The QQ share completes its call asynchronously, before the result is delivered.
        until { r.done }
        qq(Intent().putExtra(Constants.KEY_RESPONSE, "{}"))
        Dart.idle()
        assertEquals(true to listOf(0, 1), r.value to q.events)
        // bytes that are no image share the placeholder
        val bad = dart.call(ch, "share", mapOf("platform" to 1, "data" to mapOf("type" to 1, "imageData" to byteArrayOf(1, 2, 3))))
        until { bad.done }
        assertEquals(true, bad.value)
    }

    @Test
    fun pay() {
        install("com.tencent.mm")
        // Three listeners with tokens 1, 2 and 3, one per pay attempt.
        val e = (1..3).map { dart.listen("fplugin.social/events", it) }
        val json = """{"appid":"wx1","partnerid":"p","prepayid":"pp","noncestr":"n","timestamp":"1","package":"Sign=WXPay","sign":"s"}"""
        assertEquals(true, dart.call(ch, "pay", mapOf("platform" to 0, "payString" to json, "_event_token" to 1)).value)
        reply(PayResp().apply { prepayId = "pp" }, WXPayEntryActivity::class.java)
        // A successful pay emits one event whose `resultData` holds `prepayId` and empty
        // `returnKey` and `extData`.
        assertEquals(true to mapOf("prepayId" to "pp", "returnKey" to "", "extData" to ""), (e[0].events.single() as Map<*, *>).let { it["isSuccess"] to it["resultData"] })
        // An empty JSON order fails at once with the incomplete-parameters message on listener 2.
        dart.call(ch, "pay", mapOf("platform" to 0, "payString" to "{}", "_event_token" to 2))
        assertEquals("参数不完整", (e[1].events.single() as Map<*, *>)["msg"])
        dart.call(ch, "pay", mapOf("platform" to 4, "payString" to "o", "_event_token" to 3))
        // Platform 4 reports its failure asynchronously, so the test waits for the event.
        until { e[2].events.isNotEmpty() }
        // The platform 4 failure reports `isSuccess` false with `resultCode` "6001".
        assertEquals(false to "6001", (e[2].events.single() as Map<*, *>).let { it["isSuccess"] to it["resultCode"] })
    }

    @Test
    fun providerIsCachedByBasePlatform() {
        // Providers are cached by their base platform: Wechat and WechatCircle share one, QQ and
        // QZONE another, and the two are distinct.
        val w = Socials.getProvider(app, Platform.Wechat)
        assertSame(w, Socials.getProvider(app, Platform.WechatCircle))
        assertSame(Socials.getProvider(app, Platform.QQ), Socials.getProvider(app, Platform.QZONE))
        assertNotSame(w, Socials.getProvider(app, Platform.QQ))
    }

    companion object {
        /**
         * Signature given to every faked package by `install`.
         */
        const val WX_SIG = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499"
        /**
         * App ids are read from system properties; they are set for the whole class and cleared
         * afterwards so other test classes don't see them.
         */
        @BeforeClass @JvmStatic fun ids() { System.setProperty("pet.wechat_app_id", "wx1"); System.setProperty("pet.qq_app_id", "1") }
        @AfterClass @JvmStatic fun clear() { System.clearProperty("pet.wechat_app_id"); System.clearProperty("pet.qq_app_id") }
    }
}
