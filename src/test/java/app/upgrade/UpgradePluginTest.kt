package app.upgrade

import android.content.Intent
import brimetor.pet.weather.Dart
import brimetor.pet.weather.MainActivity
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpgradePluginTest {
    private val server = MockWebServer()
    private val ch = "fplugin.upgrade/channel"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val dart = Dart(activity.getFlutterEngine()!!.dartExecutor)
    private val events = dart.listen("fplugin.upgrade/events", "u").events

    @After fun stop() = server.shutdown()

    private fun s(e: Any?) = (e as Map<*, *>)["s"]

    // Idles the main looper until an event with state s arrives.
    private fun await(s: Int): Map<*, *> {
        val end = System.currentTimeMillis() + 5000
        while (events.none { s(it) == s } && System.currentTimeMillis() < end) { Dart.idle(); Thread.sleep(5) }
        return events.first { s(it) == s } as Map<*, *>
    }

    @Test
    fun downloadReportsProgressThenInstalls() {
        val body = ByteArray(200_000) { it.toByte() }
        server.enqueue(MockResponse().setBody(Buffer().write(body)).throttleBody(50_000, 50, TimeUnit.MILLISECONDS))
        assertEquals(true, dart.call(ch, "download", mapOf("url" to server.url("/a.apk").toString(), "version" to "2")).value)
        val done = await(2)
        assertEquals(listOf(0, 1), events.map(::s).distinct().take(2))
        val progress = events.filter { s(it) == 1 }.map { it as Map<*, *> }
        assertEquals(progress.map { it["c"] as Int }.sorted(), progress.map { it["c"] })
        assertEquals(mapOf("s" to 1, "c" to body.size, "t" to body.size), progress.last())
        val file = File(done["f"] as String)
        assertEquals("app_upgrade_2.apk", file.name)
        assert(file.readBytes().contentEquals(body))

        assertEquals(true, dart.call(ch, "install").value)
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        val uri = intent.data!!
        assertEquals(listOf("content", "brimetor.pet.weather.fileprovider", file.name), listOf(uri.scheme, uri.authority, uri.lastPathSegment))
    }

    @Test
    fun notFoundErrsCancelStopsAndNoUrlIsRefused() {
        assertEquals(false, dart.call(ch, "download", mapOf("version" to "1")).value)
        assertEquals(false, dart.call(ch, "install").value)
        server.enqueue(MockResponse().setResponseCode(404))
        dart.call(ch, "download", mapOf("url" to server.url("/x").toString(), "version" to "1"))
        await(-2)
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(100_000))).throttleBody(1000, 100, TimeUnit.MILLISECONDS))
        dart.call(ch, "download", mapOf("url" to server.url("/y").toString(), "version" to "1"))
        assertEquals(true, dart.call(ch, "cancel").value)
        await(-1)
        assertEquals(listOf(0, -2, 0, -1), events.map(::s).filter { it != 1 })
    }
}
