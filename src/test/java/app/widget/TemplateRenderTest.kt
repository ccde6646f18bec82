package app.widget

import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RemoteViews
import android.widget.ImageView
import android.widget.TextView
import brimetor.pet.weather.R
import java.io.ByteArrayOutputStream
import java.text.ParseException
import java.util.Calendar
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TemplateRenderTest {
    private val inflated = mutableListOf<Int>()
    private lateinit var root: View

    // records the layouts TemplateRender inflates
    private val ctx = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        val inflater = object : LayoutInflater(LayoutInflater.from(baseContext), this) {
            override fun cloneInContext(c: Context) = this
            override fun onCreateView(name: String, attrs: AttributeSet?) =
                createView(name, if (name == "View") "android.view." else "android.widget.", attrs)
            override fun inflate(id: Int, parent: ViewGroup?, attach: Boolean) =
                super.inflate(id, parent, attach).also { inflated += id; root = it }
        }
        override fun getSystemService(name: String) = if (name == LAYOUT_INFLATER_SERVICE) inflater else super.getSystemService(name)
    }

    // Coil resumes on the main looper, so the render runs there while the test idles it
    private fun render(t: String, d: Any?): RemoteViews? {
        val job = MainScope().async { TemplateRender.renderWithTemplate(ctx, t, d) }
        repeat(150) { shadowOf(Looper.getMainLooper()).idle(); if (job.isCompleted) return runBlocking { job.await() }; Thread.sleep(20) }
        throw AssertionError("render timed out")
    }
    private fun <T : View> v(id: Int) = root.findViewById<T>(id)

    @Test
    fun missingDataRendersEmptyStates() {
        assertNotNull(render("weather-small", mapOf("weather" to mapOf("RealTime" to mapOf<String, Any>()))))
        assertEquals(listOf<Int>(), inflated)
        render("weather-big", mapOf("location" to mapOf("name" to "x")))
        render("plant", mapOf("toolInfo" to mapOf("DueTime" to "")))
        assertEquals(listOf(2131427361, 2131427358), inflated)
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(v<View>(R.id.error).visibility, v<View>(R.id.default_layout).visibility))
        assertNull(render("other", null))
    }

    @Test
    fun plantActivePausedAndHarvest() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(Buffer().write(png.toByteArray()))
        }
        fun plant(level: Int, state: String, due: String) = render("plant", mapOf("plantInfo" to mapOf("Level" to level, "PTType" to "rose", "State" to state),
            "toolInfo" to mapOf("DueTime" to due), "resUrl" to server.url("/r").toString()))
        fun state() = listOf(v<ImageView>(R.id.tap).visibility, v<TextView>(R.id.label).visibility, v<View>(R.id.normal).visibility,
            "${v<TextView>(R.id.label).text}", v<ImageView>(R.id.tap_bg).colorFilter != null, v<ImageView>(R.id.tap_bg).drawable != null)
        plant(2, "grow", "2099-01-01T00:00:00.000")
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE, "", false, true), state())
        plant(2, "STOP", "2099-01-01T00:00:00.000")
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE, "暂停生长", true, true), state())
        plant(4, "grow", "2000-01-01T00:00:00.000")
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.GONE, "收获", true, true), state())
        server.shutdown()
    }

    @Test
    fun parseIsoDate() {
        val c = TemplateRender.parseIsoDate("2030-05-06T07:08:09.123")
        assertEquals(listOf(2030, 4, 6, 7, 8, 9, 123), listOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
            Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).map { c.get(it) })
        assertThrows(ParseException::class.java) { TemplateRender.parseIsoDate("2030-05-06T07:08:09") }
    }
}
