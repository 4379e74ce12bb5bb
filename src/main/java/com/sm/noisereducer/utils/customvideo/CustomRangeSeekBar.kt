/*
 * Keeps two values in percent and maps them to x positions inside the view, leaving half a thumb's
 * width at each end so the thumbs are never clipped. Both values are reported once, the first time
 * the view gets a width. A touch picks a thumb on down, moves it with clamping on each move, and
 * reports start, each change and stop to every listener in the order they were added.
 * setThumbValue changes a value without telling anyone, so callers follow it with refreshThumbs.
 */
package com.sm.noisereducer.utils.customvideo

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.sm.noisereducer.R
import kotlin.math.abs

/**
 * A range bar with two thumbs, start (index 0) and end (index 1), whose values are percents
 * (0..100) of the bar's width. The part outside the range is shaded. A touch drags the nearer
 * thumb; the start thumb never passes the end thumb.
 */
class CustomRangeSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val listeners = ArrayList<RangeChangeListener>()
    private val values = floatArrayOf(0f, 100f)
    /**
     * 12 dp converted to pixels.
     */
    private val thumbWidth = 12 * resources.displayMetrics.density
    /**
     * -1 while no thumb is being dragged.
     */
    private var activeThumb = -1
    /**
     * Makes onRangeCreated fire only on the first sizing.
     */
    private var created = false
    private val shadePaint = Paint().apply { color = Color.argb(150, 0, 0, 0) }
    private val thumbPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.wave_progress_color) }

    fun addRangeListener(listener: RangeChangeListener) {
        listeners.add(listener)
    }

    /**
     * Sets a thumb's value in percent without notifying the listeners; refreshThumbs redraws.
     */
    fun setThumbValue(index: Int, value: Int) {
        // Values are clamped: 150 becomes 100, -5 becomes 0.
        values[index] = value.coerceIn(0, 100).toFloat()
    }

    fun refreshThumbs() {
        invalidate()
    }

    /**
     * The track runs from half a thumb to width minus half a thumb. With width 212 and a 12-pixel
     * thumb, 50 % sits at 6 + 0.5 × 200 = 106.
     */
    private fun thumbX(index: Int): Float = thumbWidth / 2 + values[index] / 100f * (width - thumbWidth)

    /**
     * The inverse of thumbX, clamped: x 106 gives 50 and x 0 gives 0.
     */
    private fun valueAt(x: Float): Float = ((x - thumbWidth / 2) / (width - thumbWidth) * 100f).coerceIn(0f, 100f)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero width is skipped, so the listeners hear of the thumbs only once their positions
        // mean something.
        if (!created && w > 0) {
            created = true
            for (i in values.indices) listeners.forEach { it.onRangeCreated(this, i, values[i]) }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val start = thumbX(0)
        val end = thumbX(1)
        val h = height.toFloat()
        canvas.drawRect(0f, 0f, start, h, shadePaint)
        canvas.drawRect(end, 0f, width.toFloat(), h, shadePaint)
        // Thin bands a quarter thumb tall run along the top and bottom of the selection; the two
        // thumbs are full-height bars centred on their x.
        canvas.drawRect(start, 0f, end, thumbWidth / 4, thumbPaint)
        canvas.drawRect(start, h - thumbWidth / 4, end, h, thumbPaint)
        canvas.drawRect(start - thumbWidth / 2, 0f, start + thumbWidth / 2, h, thumbPaint)
        canvas.drawRect(end - thumbWidth / 2, 0f, end + thumbWidth / 2, h, thumbPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A view no wider than a thumb has no track, and valueAt would divide by zero or a
        // negative width.
        if (!isEnabled || width <= thumbWidth) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val d0 = abs(event.x - thumbX(0))
                val d1 = abs(event.x - thumbX(1))
                // Thumbs on the same spot: the side of the touch decides.
                activeThumb = if (d0 < d1 || (d0 == d1 && event.x < thumbX(0))) 0 else 1
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                listeners.forEach { it.onRangeChangeStarted(this, activeThumb, values[activeThumb]) }
                // The picked thumb jumps to the touch at once, so a tap alone also moves it.
                moveThumb(event.x)
            }
            // Moves are ignored until a down has picked a thumb.
            MotionEvent.ACTION_MOVE -> if (activeThumb >= 0) moveThumb(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (activeThumb >= 0) {
                listeners.forEach { it.onRangeChangeStopped(this, activeThumb, values[activeThumb]) }
                activeThumb = -1
            }
        }
        return true
    }

    private fun moveThumb(x: Float) {
        // The start thumb cannot exceed the end and the end cannot drop below the start, but the
        // two may be equal.
        val value = if (activeThumb == 0) valueAt(x).coerceAtMost(values[1]) else valueAt(x).coerceAtLeast(values[0])
        // An unchanged value causes neither a redraw nor a callback.
        if (value == values[activeThumb]) return
        values[activeThumb] = value
        invalidate()
        listeners.forEach { it.onRangeChanged(this, activeThumb, value) }
    }
}
