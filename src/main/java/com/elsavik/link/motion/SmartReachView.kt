package com.elsavik.link.motion

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.elsavik.link.R

/**
 * What each analysis detail still recognises: the three figures of [ReachView] at 10, 30 and
 * 60 m, those a detail recognises in the accent colour, the rest in the outline colour.
 *
 * A figure is recognised when the analysis gives it at least [MIN_PX_PER_M] pixels of width per
 * metre of distance, the share 640 px gives at 30 m; "auto" sizes each analysis from the learned
 * depth, so it reaches all three.
 */
class SmartReachView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /** The analysis width per figure: the detail's pixels, or null for "auto". */
    private var pixels: Int? = 640

    private val density = resources.displayMetrics.density
    private val ground = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.dark_background) }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.ui_outline); strokeWidth = 1.4f * density }
    private val seen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.accent) }
    private val unseen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.ui_outline) }
    private val caption = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_secondary); textSize = 10.5f * density
    }

    /** The smart_resolution value: "auto", "640", "960" or "1280"; anything else reads as 640. */
    fun setDetail(detail: String) {
        pixels = if (detail == "auto") null else detail.toIntOrNull() ?: 640
        invalidate()
    }

    /** Whether the current detail recognises a figure at [metres]. */
    private fun recognised(metres: Int): Boolean {
        val px = pixels ?: return true
        return px.toDouble() / metres >= MIN_PX_PER_M
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize((320 * density).toInt(), widthMeasureSpec), (96 * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        canvas.drawRoundRect(RectF(0f, 0f, w, h), 9 * density, 9 * density, ground)
        val floorY = h - 22 * density
        canvas.drawLine(0f, floorY, w, floorY, line)
        ReachView.poles.forEachIndexed { i, (x, scale, label) ->
            val paint = if (recognised(DISTANCES[i])) seen else unseen
            val bodyW = 13 * density * scale
            val bodyH = 40 * density * scale
            canvas.drawRoundRect(RectF(x * w - bodyW / 2, floorY - bodyH, x * w + bodyW / 2, floorY),
                bodyW / 2, bodyW / 2, paint)
            canvas.drawCircle(x * w, floorY - bodyH - 1.1f * (6.5f * density * scale), 6.5f * density * scale, paint)
            canvas.drawText(label, x * w - caption.measureText(label) / 2, h - 7 * density, caption)
        }
    }

    companion object {
        /** The distances of [ReachView.poles], in metres. */
        private val DISTANCES = listOf(10, 30, 60)

        /** Analysis pixels per metre of distance a figure needs to be recognised: 640 px at 30 m. */
        private const val MIN_PX_PER_M = 640.0 / 30
    }
}
