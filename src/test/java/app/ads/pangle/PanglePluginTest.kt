package app.ads.pangle

import android.widget.FrameLayout
import brimetor.pet.weather.Dart
import brimetor.pet.weather.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The SDK's init state is process-wide: the reward test, which starts before init, runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class PanglePluginTest {
    private val ch = "fplugin/ads/pangle"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val engine = activity.getFlutterEngine()!!
    private val dart = Dart(engine.dartExecutor)

    private fun types(e: List<Any?>) = e.map { (it as Map<*, *>)["type"] }

    @Test
    fun a_rewardBeforeInitFailsThenShowsAndRewards() {
        val events = dart.listen("$ch/event", "r").events
        val reward = mapOf("posId" to "p", "_event_token" to "r")
        assertEquals(false, dart.call(ch, "reward", reward).value)
        assertEquals(listOf(0, -1), types(events))
        assertEquals(false, dart.call(ch, "init", mapOf("appId" to "")).value)
        assertEquals(true, dart.call(ch, "init", mapOf("appId" to "1", "appName" to "pet")).value)
        assertEquals(true, dart.call(ch, "support").value)
        events.clear()
        assertEquals(false, dart.call(ch, "reward", mapOf("posId" to "", "_event_token" to "r")).value)
        assertEquals(-1, (events.last() as Map<*, *>)["code"])
        events.clear()
        assertEquals(true, dart.call(ch, "reward", reward).value)
        assertEquals(listOf(0, 1, 2, 3, 5), types(events))
        assertEquals(true, (events.last() as Map<*, *>)["reward"])
    }

    @Test
    fun b_splashGivesTokenForItsAdView() {
        dart.call(ch, "init", mapOf("appId" to "1"))
        val events = dart.listen("$ch/event", "s").events
        val r = dart.call(ch, "splash", mapOf("posId" to "p", "tag" to "t", "timeout" to 1000)).value as Map<*, *>
        assertEquals(listOf(true, "Pangle", "t"), listOf(r["success"], r["platform"], r["tag"]))
        val bad = dart.call(ch, "splash", mapOf("posId" to "p", "tag" to "t", "acceptWidth" to 300)).value as Map<*, *>
        assertEquals(false, bad["success"])
        fun view(token: Any?) = engine.platformViewRegistry
            .createView(activity, "pangle-ad-view", 1, mapOf("viewToken" to token, "_event_token" to "s"))!!.getView()!!
        val ad = view(r["viewToken"])
        val empty = view("unknown")
        assertNotSame(ad, empty)
        activity.setContentView(FrameLayout(activity).apply { addView(ad); addView(empty) })
        ad.performClick(); empty.performClick()
        Dart.idle()
        assertEquals(listOf(0, 1), events.map { (it as Map<*, *>)["event"] })
    }
}
