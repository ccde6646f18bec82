/*
 * Drives a PAG composition from a linear 0-to-1 ValueAnimator: each update writes the fraction
 * into progress and flushes a frame. Call prepare before startAnimation, because configureAnimator
 * reads the composition's duration. restart pauses and seeks back to the stored start progress.
 */
package unnamed

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import org.libpag.PAGFile
import org.libpag.PAGPlayer

class PagAnimationPlayer : PAGPlayer(), Animator.AnimatorListener {
  private val animator: ValueAnimator = ValueAnimator.ofFloat(0f, 1f)
  private var currentTime: Long = 0
  private var startProgress: Double = 0.0
  var onEnd: () -> Unit = {}

  private val updateListener = ValueAnimator.AnimatorUpdateListener { animator ->
    val animatedValue = animator.animatedValue as Float
    // Elapsed milliseconds in the current cycle, e.g. 2000 ms at fraction 0.25 gives 500.
    currentTime = (this@PagAnimationPlayer.animator.duration * animatedValue.toDouble()).toLong()
    progress = animatedValue.toDouble()
    flush()
  }

  fun prepare(file: PAGFile, repeat: Int, startProgress: Double) {
    this.composition = file
    this.startProgress = startProgress
    configureAnimator(repeat)
  }

  fun configureAnimator(repeat: Int) {
    // PAG duration is in microseconds, the animator expects milliseconds
    animator.duration = duration() / 1000
    animator.interpolator = LinearInterpolator()
    // Removing first keeps repeated configuration from registering the listener twice.
    animator.removeUpdateListener(updateListener)
    animator.addUpdateListener(updateListener)
    // repeat counts total plays: 3 gives 2 repeats, negative loops forever, and 0 yields -1, which
    // equals INFINITE.
    animator.repeatCount = if (repeat < 0) {
      ValueAnimator.INFINITE
    } else {
      repeat - 1
    }
    animator.removeListener(this)
    animator.addListener(this)
    seek(startProgress)
  }

  fun pauseAnimation() {
    animator.pause()
  }

  private var released = false

  override fun flush(): Boolean {
    // After release, frames are no longer rendered.
    return if (released) {
      false
    } else {
      super.flush()
    }
  }

  fun seek(progress: Double) {
    // Out-of-range input is clamped, e.g. 1.3 seeks to the end.
    val animatorProgress = progress.coerceIn(0.0, 1.0)
    currentTime = (animator.duration * animatorProgress).toLong()
    animator.currentPlayTime = currentTime
    this.progress = animatorProgress
    flush()
  }

  fun startAnimation() {
    animator.start()
  }

  fun restart() {
    pauseAnimation()
    seek(startProgress)
  }

  fun interface ReleaseListener {

    fun onRelease()
  }

  override fun onAnimationStart(animation: Animator) { }

  /**
   * release detaches this listener before cancelling, so releasing never triggers onEnd.
   */
  override fun onAnimationEnd(animation: Animator) {
    onEnd()
  }

  override fun onAnimationCancel(animation: Animator) { }
  override fun onAnimationRepeat(animation: Animator) { }

  var releaseListener: ReleaseListener? =null

  override fun release() {
    animator.removeUpdateListener(updateListener)
    animator.removeListener(this)
    animator.cancel()
    super.release()
    releaseListener?.onRelease()
    released = true
  }
}
