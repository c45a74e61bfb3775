/*
 * Draws a fixed-height card that shows a sensor mark at the bottom centre with a translucent cone
 * fanning upward over a few grey blocks. Block positions are fractions of the view's width and
 * height, so the picture scales with the view's size. The `wide` flag chooses between a
 * near-full-width five-sided cone and a narrow triangle. Paints are built once at construction and
 * reused on every draw.
 */
package com.elsavik.link.box.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.elsavik.link.R

/**
 * Sensor-cone indicator drawn from a top-down view. The apex sits
 * at the sensor; [wide] widens the cone.
 */
class CoverageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    var wide: Boolean = true
        set(value) {
            field = value
            // Redrawing here lets a new cone shape appear without any other call.
            invalidate()
        }

    private val density = resources.displayMetrics.density

    private val ground = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.dark_background)
    }
    private val block = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.ui_outline)
    }
    private val small = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_secondary)
    }
    private val cone = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent)
        // An alpha of 40 out of 255 keeps the fill faint, so the blocks show through it while
        // `edge` outlines the same path at full strength.
        alpha = 40
    }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * density
        strokeJoin = Paint.Join.ROUND
        color = ContextCompat.getColor(context, R.color.accent)
    }
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_secondary)
    }
    private val lens = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.dark_background)
    }
    private val caption = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_secondary)
        textSize = 11f * density
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // `resolveSize` lets the parent's exact or at-most width override the 320 dp request, but
        // the height ignores its spec and stays 152 dp.
        val w = (320 * density).toInt()
        val h = (152 * density).toInt()
        setMeasuredDimension(
            resolveSize(w, widthMeasureSpec),
            h
        )
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        val radius = 10f * density

        // Background surface.
        canvas.drawRoundRect(RectF(0f, 0f, w, h), radius, radius, ground)

        // Coordinates are fractions, so on a 320 by 152 px view the call (0.08, 0.17, 0.30, 0.45)
        // spans x 25.6 to 96 and y 25.84 to 68.4.
        fun rect(x0: Float, y0: Float, x1: Float, y1: Float, paint: Paint, r: Float = 3f * density) {
            canvas.drawRoundRect(RectF(x0 * w, y0 * h, x1 * w, y1 * h), r, r, paint)
        }

        rect(0.08f, 0.17f, 0.30f, 0.45f, block)
        rect(0.38f, 0.12f, 0.61f, 0.45f, block)
        rect(0.74f, 0.22f, 0.93f, 0.44f, block)
        rect(0.58f, 0.55f, 0.66f, 0.64f, small)

        canvas.drawCircle(0.39f * w, 0.61f * h, 2.6f * density, small)

        // Coverage cone above the sensor.
        val apexX = w / 2f
        // The apex sits 24 dp above the bottom, leaving room for the 15.2 dp sensor mark beneath
        // it.
        val apexY = h - 24f * density
        val topY = 8f * density
        val path = Path().apply {
            moveTo(apexX, apexY)
            // When wide, the path runs from the apex to the left inset at 22% of the height, up,
            // across the top and down to the right side before closing. This makes a five-point
            // outline. The narrow case is a triangle with its top corners at 21% and 79% of the
            // width.
            if (wide) {
                lineTo(6f * density, h * 0.22f)
                lineTo(6f * density, topY)
                lineTo(w - 6f * density, topY)
                lineTo(w - 6f * density, h * 0.22f)
            } else {
                lineTo(w * 0.21f, topY)
                lineTo(w * 0.79f, topY)
            }
            close()
        }
        canvas.drawPath(path, cone)
        // Stroking after filling keeps the outline on top of the fill.
        canvas.drawPath(path, edge)

        // Sensor mark at the apex.
        val half = 13f * density
        val top = apexY
        val bottom = apexY + 1.9f * 8f * density
        canvas.drawRoundRect(
            RectF(apexX - half, top, apexX + half, bottom), 4f * density, 4f * density, boxPaint
        )
        // The lens centre lies 7.6 dp below the mark's top, about halfway down the 15.2 dp mark.
        canvas.drawCircle(apexX, top + 8f * density * 0.95f, 3.4f * density, lens)

        canvas.drawText(
            "Seen from above", 10f * density, h - 8f * density, caption
        )
    }
}
