/*
 * Draws a 7-by-24 grid of rounded cells from week, with a day-name column on the left and hour
 * labels below. Each non-zero cell's accent opacity scales with its count relative to the busiest
 * cell, and zero cells get a card fill with a thin outline. Assigning week or selected triggers a
 * redraw. On finger release, onTouchEvent maps the point back to a cell using the same geometry as
 * onDraw, stores it in selected, then calls performClick and onPick in that order.
 */
package com.elsavik.link.box.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import kotlin.math.floor

/**
 * The week's load at a glance: 7 days × 24 hours, cell darkness = how much
 * the box runs in that hour. An empty hour is the opportunity you can see
 * from across the room. Tap a cell to select it. Pure custom view — no chart
 * library.
 */
class CronHeatView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** counts[dow 0=Mon..6=Sun][hour 0..23] */
    var week: Array<IntArray> = Array(7) { IntArray(24) }
        set(value) {
            // Only reassigning the property redraws; changing counts inside the current arrays
            // does not call this setter.
            field = value
            invalidate()
        }

    /** Currently selected cell (row=dow 0..6, col=hour 0..23). */
    var selected: Pair<Int, Int>? = null
        set(value) {
            field = value
            invalidate()
        }

    var onPick: ((dow: Int, hour: Int) -> Unit)? = null

    /**
     * All sizes are in dp converted to pixels; at density 2 a row is 36px and a gap 4px.
     */
    private val density = resources.displayMetrics.density
    private val labelW = 30f * density
    private val gap = 2f * density
    private val rowH = 18f * density
    private val axisH = 14f * density

    private val empty = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.dark_card)
    }
    private val emptyEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
        color = ContextCompat.getColor(context, R.color.ui_outline)
    }
    private val busy = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent)
    }
    private val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
        color = ContextCompat.getColor(context, R.color.text_primary)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_secondary)
        textSize = 10.5f * density
    }
    private val days = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is ignored: seven rows with gaps, the axis band and 4dp padding, so
        // 158px at density 1.
        val desiredH = (7 * (rowH + gap) + axisH + 4 * density).toInt()
        setMeasuredDimension(
            resolveSize((320 * density).toInt(), widthMeasureSpec),
            desiredH
        )
    }

    /**
     * Width left after the label column and 24 gaps, split evenly; at 350px wide and density 1
     * that is (350-30-48)/24 ≈ 11.3px.
     */
    private fun cellW(): Float = (width - labelW - gap * 24) / 24f

    override fun onDraw(canvas: Canvas) {
        // Busiest count across all 168 cells, or 0 when every cell is empty.
        val maxCount = week.flatMap { it.toList() }.maxOrNull() ?: 0
        val cw = cellW()
        for (dow in 0 until 7) {
            val top = dow * (rowH + gap)
            canvas.drawText(days[dow], 0f, top + rowH * 0.75f, text)
            for (h in 0 until 24) {
                val left = labelW + h * (cw + gap)
                val rect = RectF(left, top, left + cw, top + rowH)
                val c = week[dow][h]
                if (c == 0) {
                    canvas.drawRoundRect(rect, 3f * density, 3f * density, empty)
                    canvas.drawRoundRect(rect, 3f * density, 3f * density, emptyEdge)
                } else {
                    // Opacity rises linearly from 0.2 to 1.0 with the count; c=3 and max=6 give
                    // 0.6, so alpha 153, and 51 is the 0.2 floor.
                    val alpha = 0.2 + 0.8 * (c.toDouble() / maxCount.coerceAtLeast(1))
                    busy.alpha = (alpha * 255).toInt().coerceIn(51, 255)
                    canvas.drawRoundRect(rect, 3f * density, 3f * density, busy)
                }
                // The outline is drawn after the fill so it sits on top.
                if (selected?.first == dow && selected?.second == h) {
                    canvas.drawRoundRect(rect, 3f * density, 3f * density, outline)
                }
            }
        }
        val axisY = 7 * (rowH + gap) + axisH * 0.8f
        // Labels sit at the left edge of hours 0, 6, 12 and 18.
        for (h in 0 until 24 step 6) {
            val left = labelW + h * (cw + gap)
            canvas.drawText("$h", left, axisY, text)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true for every other action keeps the gesture coming until release.
        if (event.action != MotionEvent.ACTION_UP) return true
        val cw = cellW()
        val dow = (event.y / (rowH + gap)).toInt()
        // floor makes taps in the label column negative so they are rejected; taps in a gap map to
        // the cell before it.
        val h = floor((event.x - labelW) / (cw + gap)).toInt()
        if (dow in 0..6 && h in 0..23) {
            selected = dow to h
            performClick()
            onPick?.invoke(dow, h)
        }
        return true
    }

    /**
     * Delegates to View, which runs any click listener and accessibility click event before onPick
     * fires.
     */
    override fun performClick(): Boolean = super.performClick()
}
