/*
 * Draws a fixed-height strip of 24 rounded tiles, one per hour from 0 to 23, coloured by whether
 * that hour is in the set. Assigning either property triggers a redraw.
 */
package com.elsavik.link.box.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.elsavik.link.R

/** One row of 24 tiles, one per hour of day; hours in [hours] are drawn in [tint]. */
class HourMarksView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * Only values 0 to 23 match a tile; other numbers are ignored when drawing.
     */
    var hours: Set<Int> = emptySet()
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Holds a colour resource id, not a colour value, because onDraw resolves it through
     * ContextCompat.getColor.
     */
    var tint: Int = R.color.accent
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The height is always 10dp, whatever the parent's height spec says.
        setMeasuredDimension(width, (10 * density).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val gap = 2f * density
        // 23 gaps sit between 24 tiles, so a 240px width at density 1 gives (240 - 46) / 24 ≈
        // 8.08px per tile.
        val tileWidth = (width - 23 * gap) / 24f
        for (hour in 0 until 24) {
            val left = hour * (tileWidth + gap)
            paint.color = ContextCompat.getColor(
                context, if (hour in hours) tint else R.color.dark_tile
            )
            val rect = RectF(left, 0f, left + tileWidth, height.toFloat())
            canvas.drawRoundRect(rect, 2f * density, 2f * density, paint)
        }
    }
}
