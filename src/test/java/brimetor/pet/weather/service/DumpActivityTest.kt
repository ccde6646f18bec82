/*
 * Checks that the widget preview screen shows the image Dart draws. A stub "appWidgetMain"
 * entrypoint answers `updateWidget` with a 7×5 PNG. The service that `DumpActivity` starts is then
 * run by hand, and the activity's `ImageView` must hold a bitmap of that size.
 */
package brimetor.pet.weather.service

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import io.flutter.embedding.engine.dart.DartExecutor
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DumpActivityTest {
    @After
    fun tearDown() = DartExecutor.clearEntrypoints()

    @Test
    fun previewShowsTheBitmapDartDraws() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(7, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        DartExecutor.registerEntrypoint("appWidgetMain") {
            // Only `updateWidget` gets a reply; any other call is left unanswered.
            it.setDartMethodCallHandler("ws_channel") { c, r -> if (c.method == "updateWidget") r.success(png.toByteArray()) }
        }
        val activity = Robolectric.buildActivity(DumpActivity::class.java).setup().get()
        // Robolectric does not start services on its own, so the service the activity asked for is
        // built and started here.
        Robolectric.buildService(AppWidgetService::class.java, shadowOf(activity).nextStartedService).create().startCommand(0, 1)
        val bitmap = (activity.imageView.drawable as BitmapDrawable).bitmap
        // 7 by 5 is not square, so a swapped width and height would fail.
        assertEquals(listOf(7, 5), listOf(bitmap.width, bitmap.height))
    }
}
