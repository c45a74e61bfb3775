/*
 * Draws a dark rounded panel with a floor line and three person figures that shrink with distance,
 * each captioned with its distance. Each figure's index is compared against level, raised by one
 * when fineGrid is on, to choose between the accent and outline paints. Setting either property
 * redraws the view. The figures' positions, sizes and captions come from the shared poles list.
 */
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
 * Three figures at 10, 30 and 60 m; the ones within reach of [level] are drawn in the
 * accent colour, the rest in the outline colour.
 */
class ReachView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * The highest figure index in reach; a negative value is drawn as 1.
     */
    var level: Int = 1
        set(value) { field = value; invalidate() }

    /** When on, the reach extends one figure further. */
    var fineGrid: Boolean = false
        set(value) { field = value; invalidate() }

    private val density = resources.displayMetrics.density
    private val ground = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.dark_background) }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.ui_outline); strokeWidth = 1.4f * density }
    private val seen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.accent) }
    private val unseen = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.ui_outline) }
    private val caption = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_secondary); textSize = 10.5f * density
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width follows the parent's spec with 320 dp as the preferred size, while the height
        // is always 96 dp.
        setMeasuredDimension(resolveSize((320 * density).toInt(), widthMeasureSpec), (96 * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        canvas.drawRoundRect(RectF(0f, 0f, w, h), 9 * density, 9 * density, ground)

        val floorY = h - 22 * density
        canvas.drawLine(0f, floorY, w, floorY, line)

        // Example: level 1 with fineGrid off gives 1 ≥ i for i = 0 and 1, so 10 m and 30 m are
        // highlighted and 60 m is not; turning fineGrid on highlights 60 m too. Level 0 leaves
        // only 10 m highlighted.
        val lvl = if (level < 0) 1 else level
        val boost = if (fineGrid) 1 else 0
        ReachView.poles.forEachIndexed { i, (x, scale, label) ->
            val visible = lvl + boost >= i
            val paint = if (visible) seen else unseen
            val bodyW = 13 * density * scale
            val bodyH = 40 * density * scale
            canvas.drawRoundRect(RectF(x * w - bodyW / 2, floorY - bodyH, x * w + bodyW / 2, floorY),
                bodyW / 2, bodyW / 2, paint)
            // The head's radius scales with the figure, and its centre sits 1.1 radii above the
            // body's top, which leaves a gap of a tenth of a radius.
            canvas.drawCircle(x * w, floorY - bodyH - 1.1f * (6.5f * density * scale), 6.5f * density * scale, paint)
            // Each caption is centred under its figure by subtracting half its measured width.
            canvas.drawText(label, x * w - caption.measureText(label) / 2, h - 7 * density, caption)
        }
    }

    companion object {
        // Horizontal position as a fraction of the width, size scale, and distance label.
        val poles: List<Triple<Float, Float, String>> = listOf(
            Triple(0.13f, 1.0f, "10 m"),
            Triple(0.47f, 0.62f, "30 m"),
            Triple(0.81f, 0.38f, "60 m"),
        )
    }
}
