/*
 * Lays out a month as a seven-column grid under a weekday header. Each day's tile shows its date
 * and event count, and the tile's accent alpha scales against the month's highest count. Setting
 * firstWeekday or counts triggers a re-measure, because the row count depends on both, and then a
 * redraw. The number of days comes from the length of counts.
 */
package com.elsavik.link.box.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.elsavik.link.R

/**
 * 7-column calendar: weekday header (M T W T F S S), one tile per day with its event count,
 * the most active day tinted brightest, and days without events dim and empty.
 */
class MonthGridView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** 0 = Monday … 6 = Sunday, weekday of day 1. */
    var firstWeekday: Int = 0
        set(value) {
            // Out-of-range values are clamped to Monday or Sunday rather than rejected.
            field = value.coerceIn(0, 6)
            requestLayout()
            invalidate()
        }

    /**
     * Index 0 is day 1, so the array's length sets the number of day tiles.
     */
    var counts: IntArray = IntArray(0)
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 9.5f * density
        color = ContextCompat.getColor(context, R.color.text_muted)
    }
    private val countPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 12.5f * density
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
    private val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 10f * density
        textAlign = Paint.Align.CENTER
        color = ContextCompat.getColor(context, R.color.text_muted)
    }

    /**
     * Works as ceil((firstWeekday + days) / 7). A 31-day month starting on Saturday (5) gives (5 +
     * 31 + 6) / 7 = 6 rows.
     */
    private val rows: Int
        get() = if (counts.isEmpty()) 0 else (firstWeekday + counts.size + 6) / 7

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Each row is a 42dp tile plus a 4dp gap, below a 16dp header.
        setMeasuredDimension(width, ((rows * 46 + 16) * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        // With no days, only the empty header area measured in onMeasure remains.
        if (counts.isEmpty()) return
        val gap = 4f * density
        // Seven columns share six 4dp gaps.
        val cellWidth = (width - 6 * gap) / 7f
        val cellHeight = 42f * density
        val headHeight = 16f * density

        // The header always starts on Monday, matching the Monday-based firstWeekday.
        val letters = listOf("M", "T", "W", "T", "F", "S", "S")
        for (col in 0..6) {
            val centerX = col * (cellWidth + gap) + cellWidth / 2
            canvas.drawText(letters[col], centerX, 10f * density, headPaint)
        }

        // The floor of 1 keeps the alpha division below from dividing by zero when every count is
        // 0.
        val maxCount = (counts.maxOrNull() ?: 0).coerceAtLeast(1)

        counts.forEachIndexed { index, count ->
            val day = index + 1
            // Day 1 is shifted by the starting weekday. With firstWeekday 2 and index 5, position
            // 7 lands at column 0 of row 1.
            val position = firstWeekday + index
            val col = position % 7
            val row = position / 7
            val left = col * (cellWidth + gap)
            val top = headHeight + row * (cellHeight + gap)

            cellPaint.color = if (count == 0) {
                ContextCompat.getColor(context, R.color.dark_tile)
            } else {
                // Alpha grows with the count relative to the busiest day.
                val accent = ContextCompat.getColor(context, R.color.accent)
                // Uses integer arithmetic. With a maximum of 10 and a count of 5, the alpha is
                // 0x18 + 0x70 * 5 / 10 = 0x18 + 0x38 = 0x50. The busiest day gets 0x88.
                withAlphaOn(accent, (0x18 + (count * 0x70 / maxCount)).coerceAtMost(0xB0))
            }
            canvas.drawRoundRect(
                RectF(left, top, left + cellWidth, top + cellHeight), 8f * density, 8f * density,
                cellPaint
            )

            // The date sits in the top-left corner, and the count sits below it at the same left
            // inset.
            canvas.drawText(day.toString(), left + 6f * density, top + 13f * density, dayPaint)
            countPaint.color = if (count == 0) {
                ContextCompat.getColor(context, R.color.text_muted)
            } else {
                ContextCompat.getColor(context, R.color.text_primary)
            }
            // A dash replaces a zero count so empty days read as blank.
            canvas.drawText(
                if (count == 0) "—" else count.toString(),
                left + 6f * density, top + 31f * density, countPaint
            )
        }
    }

    /**
     * Keeps the RGB bits and replaces the alpha byte. The alpha is expected to be in 0..255.
     */
    private fun withAlphaOn(color: Int, alpha: Int): Int =
        (color and 0x00FFFFFF) or (alpha shl 24)
}
