package analysis

import android.app.Activity
import android.util.Base64
import analysis.sdk.DataReporterModule
import brimetor.pet.weather.Dart
import brimetor.pet.weather.MainActivity
import java.util.concurrent.TimeUnit.SECONDS
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalysisTest {
    companion object {
        val server = MockWebServer().apply { enqueue(MockResponse()) }
        @BeforeClass @JvmStatic fun up() { System.setProperty("pet.upload_url", server.url("/").toString()) }
        @AfterClass @JvmStatic fun down() { System.clearProperty("pet.upload_url"); server.shutdown() }
    }

    @Test
    fun eventsAndExceptionReachTheServerInOneEncryptedBatch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val dart = Dart(activity.get().getFlutterEngine()!!.dartExecutor)
        val ch = "fplugin.analysis/channel"
        assertEquals(1, dart.call(ch, "onEvent", mapOf("ev" to "a", "arg" to mapOf("k" to "v"))).value)
        dart.call(ch, "onEvent", mapOf("ev" to "b"))
        assertEquals(1, dart.call(ch, "onEvent", mapOf("ev" to "", "arg" to mapOf("k" to "x"))).value)
        assertEquals(1, dart.call(ch, "onException", "boom").value)
        assertTrue(dart.call(ch, "nope").notImplemented)
        activity.pause()
        dart.call("fplugin.privacy/channel", "set_privacy", mapOf("agree" to true))
        val request = server.takeRequest(5, SECONDS)!!
        assertEquals("/statistic/poke", request.requestUrl!!.encodedPath)
        assertEquals("android", request.requestUrl!!.queryParameter("os"))
        val key = "YOUR_AES_KEY_16B".toByteArray()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(key))
        val datas = JSONObject(String(cipher.doFinal(Base64.decode(request.body.readUtf8(), 0)))).getJSONArray("datas")
        val items = (0 until datas.length()).map { datas.getString(it).split("__") }
        assertEquals(listOf("PageEnter", "a", "b", "exception", "PageExit"), items.map { it[0] })
        assertEquals("k::v", items[1][2])
        assertEquals("reason::" + Base64.encodeToString("boom".toByteArray(), 0), items[3][2])
        assertEquals("name::" + MainActivity::class.java.name, items[4][2])
    }

    @Test
    fun batchIsKeptUntilReadyAndAfterAServerError() {
        val s = MockWebServer().apply { enqueue(MockResponse().setResponseCode(500)); enqueue(MockResponse()) }
        val app = RuntimeEnvironment.getApplication()
        val config = AnalysisConfig("", "", "", s.url("/").toString(), true)
        val m = DataReporterModule().apply { preInit(app, config) }
        m.onEvent(app, "x", null)
        m.onActivityStarted(Activity()) // not ready: no request
        m.onEvent(app, "y", null)
        m.init(app, config) // ready: sent, answered 500
        val first = s.takeRequest(5, SECONDS)!!.body.readUtf8()
        val datas = JSONObject(first).getJSONArray("datas") // plain in debug
        assertEquals(listOf("x", "y"), (0 until datas.length()).map { datas.getString(it).substringBefore("__") })
        m.onActivityStopped(Activity())
        assertEquals(first, s.takeRequest(5, SECONDS)!!.body.readUtf8())
        s.shutdown()
    }
}
