/*
 * Converts inflated layouts into bitmaps for widgets. inflateLayout gives a root that keeps its
 * declared LayoutParams, toBitmap lays out and draws the view at exactly that size, and
 * roundCorners masks the result to rounded corners.
 */
package app.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.content.res.Resources
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

/**
 * Passing a throwaway parent with attachToRoot false makes the root's layout_width and
 * layout_height become its LayoutParams; without a parent they would be dropped.
 */
internal fun Context.inflateLayout(layoutId: Int): View {
  val parent = FrameLayout(this)
  return LayoutInflater.from(this).inflate(layoutId, parent, false)
}

/**
 * Uses the LayoutParams sizes as exact pixel sizes, so they must be positive rather than
 * MATCH_PARENT or WRAP_CONTENT. RGB_565 has no alpha, so undrawn areas stay black until
 * roundCorners masks the corners.
 */
internal fun View.toBitmap(): Bitmap {
  val width = layoutParams.width
  val height = layoutParams.height
  val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
  val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
  measure(widthMeasureSpec, heightMeasureSpec)
  layout(0, 0, width, height)
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
  val canvas = Canvas(bitmap)
  draw(canvas)
  return bitmap
}

/**
 * An opaque rounded rectangle is drawn first, then SRC_IN keeps source pixels only where that
 * shape has alpha, leaving the corners transparent. The radius is 18dp, e.g. 45 px at density 2.5.
 * With recycleSource, the receiver is unusable afterwards.
 */
internal fun Bitmap.roundCorners(recycleSource: Boolean): Bitmap {
  val output = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.FILL
    color = Color.BLACK
  }
  val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
  val canvas = Canvas(bitmap)
  val roundPx: Float =
      TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0F, Resources.getSystem().displayMetrics)
  canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), roundPx, roundPx, output)
  output.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
  canvas.drawBitmap(this, 0f, 0f, output)
  output.xfermode = null
  if (recycleSource) {
    recycle()
  }
  return bitmap
}
