/*
 * Robolectric tests of the home-screen widgets against a scripted Dart side on the cached
 * "widget-engine". `setUp` gives WorkManager a synchronous executor, resets
 * `AppWidgetService.inited` and fetches the engine. The `widget` helper runs the handshake the
 * tests depend on: the app pings before Dart is inited, then Dart calls "inited" and answers one
 * method, and the widget's bitmap appears. Results are checked by sampling one pixel of the drawn
 * bitmap.
 */
package brimetor.pet.appwidget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import brimetor.pet.weather.Dart
import brimetor.pet.weather.R
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val awm = shadowOf(AppWidgetManager.getInstance(app))
    private lateinit var dart: Dart
    /**
     * Replaced per test; until then every call from the app gets `notImplemented`, including the
     * early ping.
     */
    private var answer: (String, MethodChannel.Result) -> Unit = { _, r -> r.notImplemented() }
    private val rt = mapOf("CurrentTemp" to 21.0, "TempL" to 15.0, "TempH" to 25.0, "WeatherDesc" to "晴")
    private val weather = mapOf("location" to mapOf("name" to "Wuhan"), "weather" to mapOf("RealTime" to rt, "DayForcasts" to listOf(rt, rt, rt)))
    private val blue = 0xff218ae7.toInt() // #1E88E5 in RGB_565

    @Before
    fun setUp() {
        // With `SynchronousExecutor` the refresh work runs inline, so results show after looper
        // idling rather than on a background thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        // Reset because this flag outlives a single test; each test expects to begin from the
        // pre-inited state.
        AppWidgetService.inited = false
        // Read only for its side effect: the next line fetches "widget-engine" from the cache with
        // `!!`, so this access must leave the engine there.
        AppWidgetService.channel
        dart = Dart(FlutterEngineCache.getInstance().get("widget-engine")!!.dartExecutor)
        dart.answer("ws_channel") { c, r -> answer(c.method, r) }
    }

    /**
     * Polls up to 150 times with 20 ms sleeps, about three seconds, idling the main looper before
     * each check, then fails the test.
     */
    private fun until(c: () -> Boolean) {
        repeat(150) { Dart.idle(); if (c()) return; Thread.sleep(20) }
        fail()
    }

    /**
     * Null until the provider has set a bitmap on the widget's `ImageView`; (2, 80) is the pixel
     * whose colour tells the rendered layouts apart.
     */
    private fun pixel(id: Int) = ((awm.getViewFor(id) as ImageView).drawable as? BitmapDrawable)?.bitmap?.getPixel(2, 80)

    /** Creates a widget, which pings Dart before inited; then Dart calls inited and answers [method]. */
    private fun widget(type: Class<out AppWidgetProvider>, method: String, reply: (MethodChannel.Result) -> Unit): Int {
        val id = awm.createWidget(type, R.layout.widget_image)
        // The only call before "inited" must be one ping; it is answered by the default
        // `notImplemented`.
        until { dart.received == listOf("ws_channel ping null") }
        // Only the awaited method gets `reply`; every other call still gets `notImplemented`.
        answer = { m, r -> if (m == method) reply(r) else r.notImplemented() }
        dart.call("ws_channel", "inited")
        until { pixel(id) != null }
        return id
    }

    @Test
    fun smallWidget() = assertEquals(blue, pixel(widget(WeatherSmallWidget::class.java, "getWeatherSmallWidget") { it.success(weather) }))

    @Test
    fun bigWidgetAndAlarmRefresh() {
        assertEquals(blue, pixel(widget(WeatherBigWidget::class.java, "getWeatherBigWidget") { it.success(weather) }))
        // Cleared so the wait below matches only calls caused by the alarm.
        dart.received.clear()
        // the alarm's broadcast goes to the manifest receiver it names
        val alarm = shadowOf(shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!.operation).savedIntent
        // Resolving through the package manager proves the alarm's intent reaches a receiver
        // declared in the manifest, not just any class.
        val receiver = app.packageManager.queryBroadcastReceivers(alarm, 0).single().activityInfo.name
        (Class.forName(receiver).newInstance() as BroadcastReceiver).onReceive(app, alarm)
        // The alarm refresh must call the big widget's method again, with null arguments.
        until { dart.received == listOf("ws_channel getWeatherBigWidget null") }
    }

    @Test
    fun plantWidgetShowsImage() {
        // An 8×8 all-red PNG, so any sampled pixel of the drawn image reads `Color.RED`.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val server = MockWebServer().apply { enqueue(MockResponse().setBody(Buffer().write(png.toByteArray()))) }
        // A `DueTime` far ahead; the image URL is built from `resUrl` plus plant fields, traced in
        // the path assertion below.
        val plant = mapOf("plantInfo" to mapOf("Level" to 2, "PTType" to "rose", "State" to "grow"),
            "toolInfo" to mapOf("DueTime" to "2099-01-01T00:00:00.000"), "resUrl" to server.url("/r").toString())
        assertEquals(Color.RED, pixel(widget(PlantWidget::class.java, "getPlantWidget") { it.success(plant) }))
        // From `resUrl` "/r", `PTType` "rose" and `Level` 2 the widget fetched
        // "/r/rose/widget2.png".
        assertEquals("/r/rose/widget2.png", server.takeRequest().path)
        server.shutdown()
    }

    @Test
    fun dartErrorRendersEmptyState() = // #90CAF9 of the empty layout
        assertEquals(0xff94cbf7.toInt(), pixel(widget(WeatherBigWidget::class.java, "getWeatherBigWidget") { it.error("e", null, null) }))

    @Test
    fun serviceRendersStartedIntent() {
        val id = awm.createWidget(WeatherBigWidget::class.java, R.layout.widget_image)
        // The service receives the widget ids, the provider class, the Dart method to call and a
        // template id.
        val intent = Intent(app, AppWidgetService::class.java).putExtra("ids", intArrayOf(id))
            .putExtra("type", WeatherBigWidget::class.java).putExtra("method", "svc").putExtra("templateId", "weather-big")
        fun start() = Robolectric.buildService(AppWidgetService::class.java, intent).create().startCommand(0, 1)
        // Waits for the widget's own ping before starting the service, so the two pings counted
        // below are in order.
        until { dart.received.size == 1 }
        start()
        // Starting the service before "inited" only pings again; nothing is drawn yet.
        assertEquals(listOf("ws_channel ping null", "ws_channel ping null"), dart.received)
        // the worker's own refresh at inited errors (empty state) before the service draws
        answer = { m, r -> if (m == "svc") r.success(weather) else r.error("e", null, null) }
        dart.call("ws_channel", "inited")
        // This first drawing is the empty state from the failed refresh, not blue.
        until { pixel(id) != null }
        start()
        // The second start, now after "inited", calls "svc", gets the weather and draws blue.
        until { pixel(id) == blue }
    }
}
