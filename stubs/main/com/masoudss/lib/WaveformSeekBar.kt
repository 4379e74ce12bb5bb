// Stand-in for com.masoudss.lib.WaveformSeekBar of the WaveformSeekBar library
// (com.github.massoudss:waveformSeekBar): a seek bar drawn as sample bars.
package com.masoudss.lib

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.masoudss.lib.utils.Utils
import com.masoudss.lib.utils.WaveGravity

class WaveformSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val bar = RectF()

    var onProgressChanged: SeekBarOnProgressChanged? = null

    private var current = 0f

    /** Setting it from code redraws and reports fromUser = false. */
    var progress: Float
        get() = current
        set(value) {
            current = value
            invalidate()
            onProgressChanged?.onProgressChanged(this, value, false)
        }

    var maxProgress: Float = 100f
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Set only directly here; the library also has setSampleFrom, which reads the samples from an
     * audio file or path.
     */
    var sample: IntArray? = null
        set(value) {
            field = value
            invalidate()
        }

    var waveWidth: Float = Utils.dp(context, 5)
        set(value) { field = value; invalidate() }
    var waveGap: Float = Utils.dp(context, 2)
        set(value) { field = value; invalidate() }
    var waveMinHeight: Float = Utils.dp(context, 2)
        set(value) { field = value; invalidate() }
    var waveCornerRadius: Float = Utils.dp(context, 2)
        set(value) { field = value; invalidate() }
    var waveGravity: WaveGravity = WaveGravity.CENTER
        set(value) { field = value; invalidate() }
    var waveBackgroundColor: Int = Color.LTGRAY
        set(value) { field = value; invalidate() }
    var waveProgressColor: Int = Color.rgb(0x3F, 0x51, 0xB5)
        set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val samples = sample ?: return
        if (samples.isEmpty()) return
        val left = paddingLeft.toFloat()
        val top = paddingTop.toFloat()
        val usableWidth = (width - paddingLeft - paddingRight).toFloat()
        val usableHeight = (height - paddingTop - paddingBottom).toFloat()
        val step = waveWidth + waveGap
        if (usableWidth <= 0f || usableHeight <= 0f || step <= 0f) return
        // As many bars as fit, each taking the sample at its share of the array.
        val barCount = (usableWidth / step).toInt().coerceAtLeast(1)
        val maxSample = (samples.maxOrNull() ?: 0).coerceAtLeast(1)
        val progressX = left + usableWidth * fraction()
        for (i in 0 until barCount) {
            val value = samples[i * samples.size / barCount]
            val barHeight = (usableHeight * value / maxSample).coerceIn(waveMinHeight.coerceAtMost(usableHeight), usableHeight)
            // Always centres the bars whatever waveGravity holds; the library can also place them
            // at the top or bottom.
            val barTop = top + (usableHeight - barHeight) / 2
            val barLeft = left + i * step
            bar.set(barLeft, barTop, barLeft + waveWidth, barTop + barHeight)
            paint.color = if (barLeft < progressX) waveProgressColor else waveBackgroundColor
            canvas.drawRoundRect(bar, waveCornerRadius, waveCornerRadius, paint)
        }
    }

    /** A touch or drag moves the progress to the touched x and reports fromUser = true. */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(event.action != MotionEvent.ACTION_UP)
                val usableWidth = (width - paddingLeft - paddingRight).toFloat()
                if (usableWidth > 0f) {
                    val position = ((event.x - paddingLeft) / usableWidth).coerceIn(0f, 1f)
                    current = position * maxProgress
                    invalidate()
                    onProgressChanged?.onProgressChanged(this, current, true)
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun fraction(): Float =
        if (maxProgress > 0f) (progress / maxProgress).coerceIn(0f, 1f) else 0f
}
