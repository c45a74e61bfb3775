/*
 * Shows twelve zone tiles in a 4 × 3 grid, each lit when its bit in mask is set. A tap on a tile
 * flips that bit and reports the new mask through onChanged. Touches are handled only while a
 * listener is set. The view's height follows its width so the grid keeps its proportions.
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

/**
 * Mini-keypad: zones 1-12 in a 4-column grid, tap to toggle a zone's bit in [mask].
 */
class ZoneMaskView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Bit n (0 to 11) is zone n + 1. The setter discards higher bits and redraws.
     */
    var mask: Int = 0x0FFF        // zones 1-12
        set(value) {
            field = value and 0x0FFF
            invalidate()
        }

    /**
     * While this is null the view ignores touches, so it works as a read-only display.
     */
    var onChanged: ((Int) -> Unit)? = null

    private val density = resources.displayMetrics.density
    private val gap = 3f * density
    private val on = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent_dim)
    }
    private val onStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent)
        style = Paint.Style.STROKE
        strokeWidth = 1.5f * density
    }
    private val off = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14FFFFFF }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_secondary)
        textSize = 11f * density
        textAlign = Paint.Align.CENTER
    }

    /** Cell matrices are 4x3: height is derived from width so cells stay roughly square. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // A 400px width gives 300px height. At density 1 that makes cells of about 97 × 98px.
        setMeasuredDimension(width, (width * 3f / 4f).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cellWidth = (width - 3 * gap) / 4f
        val cellHeight = (height - 2 * gap) / 3f
        for (index in 0 until 12) {
            val col = index % 4
            val row = index / 4
            val left = col * (cellWidth + gap)
            val top = row * (cellHeight + gap)
            val rect = RectF(left, top, left + cellWidth, top + cellHeight)
            // A tile's index is also its bit position, so tile 5 (index 4) reads bit 0x10.
            val lit = (mask and (1 shl index)) != 0
            canvas.drawRoundRect(rect, 4f * density, 4f * density, if (lit) on else off)
            // Lit tiles get an accent outline drawn over the dim fill.
            if (lit) canvas.drawRoundRect(rect, 4f * density, 4f * density, onStroke)
            // Adding a third of the text size to the baseline roughly centres the digits
            // vertically.
            canvas.drawText(
                "${index + 1}", rect.centerX(), rect.centerY() + label.textSize / 3,
                label
            )
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets the touch pass to the parent when no one is listening.
        if (onChanged == null) return false
        // The bit flips only on ACTION_UP. Returning true below for ACTION_DOWN is what makes the
        // view receive the UP.
        if (event.action == MotionEvent.ACTION_UP) {
            val cellWidth = (width - 3 * gap) / 4f
            val cellHeight = (height - 2 * gap) / 3f
            // A tap in a gap counts toward the cell to its left or above. For example, with 97px
            // cells and 3px gaps, x = 99 gives column 0. The clamp keeps taps at the far edges in
            // range.
            val col = (event.x / (cellWidth + gap)).toInt().coerceIn(0, 3)
            val row = (event.y / (cellHeight + gap)).toInt().coerceIn(0, 2)
            // Assigning through the setter also triggers the redraw.
            mask = mask xor (1 shl (row * 4 + col))
            onChanged?.invoke(mask)
            // Reports the tap as a click for accessibility services.
            performClick()
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Counts the lit zones. Because the setter masks the value, the count is at most 12.
     */
    val enabledCount: Int get() = Integer.bitCount(mask)
}
