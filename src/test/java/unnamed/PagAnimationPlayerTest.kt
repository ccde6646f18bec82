/*
 * Runs one player through prepare, play, restart, seek, end and release on Robolectric's main
 * looper. The choreographer is paused, so each clock step delivers a frame. It then re-prepares
 * the released player to loop forever and checks that release stops it.
 */
package unnamed

import android.animation.ValueAnimator
import android.os.Looper
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.libpag.PAGFile
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class PagAnimationPlayerTest {
    /**
     * Advances in 10 ms slices so each slice gives one frame. The remainder is dropped, so
     * idle(15) advances only 10 ms.
     */
    private fun idle(ms: Int) = repeat(ms / 10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }

    @Test fun preparePlaySeekRestartRelease() {
        // a frame each time the clock moves; a clock past the seek time, as on a device
        ShadowChoreographer.setPaused(true)
        idle(1000)
        val p = PagAnimationPlayer()
        var ended = false
        var released = false
        p.onEnd = { ended = true }
        p.releaseListener = PagAnimationPlayer.ReleaseListener { released = true }
        p.prepare(PAGFile(2_000_000), 3, 0.25)
        // Reads the private animator by reflection, so renaming that field breaks the test. The
        // same instance is checked again after the second prepare.
        val a = PagAnimationPlayer::class.java.getDeclaredField("animator").apply { isAccessible = true }.get(p) as ValueAnimator
        assertEquals(2000L to 2, a.duration to a.repeatCount)
        assertEquals(0.25, p.progress, 0.0)
        p.startAnimation()
        idle(500)
        // Starting at 0.25, 500 ms of a 2000 ms run adds 0.25, which gives 0.5.
        assertEquals(0.5, p.progress, 0.02)
        p.restart()
        assertEquals(0.25, p.progress, 0.0)
        p.seek(1.5)
        assertEquals(listOf(1.0, 1.0), listOf(p.progress, a.animatedFraction.toDouble()))
        p.startAnimation()
        idle(6100)
        assertTrue(ended)
        p.release()
        assertTrue(released)
        assertFalse(p.flush())
        p.prepare(PAGFile(1000), -1, 0.0)
        assertEquals(ValueAnimator.INFINITE, shadowOf(a).actualRepeatCount)
        p.startAnimation()
        p.release()
        assertFalse(a.isRunning)
    }
}
