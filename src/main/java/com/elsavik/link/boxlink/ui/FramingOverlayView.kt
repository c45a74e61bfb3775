package com.elsavik.link.boxlink.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs

/**
 * Framing assist: a 3x3 rule-of-thirds grid, a center crosshair, a dashed
 * horizontal reference bar and a level line that tilts with roll.
 *
 * The level line turns green when roll is within LEVEL_TOLERANCE_DEG and
 * orange otherwise.
 *
 * Draw geometry tracks the frame's aspect ratio so the grid sits on the
 * image instead of the view.
 */
class FramingOverlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    companion object {
        private const val LEVEL_TOLERANCE_DEG = 2f
    }

    private var frameWidth = 0
    private var frameHeight = 0
    private var pitchDeg = 0f
    private var rollDeg = 0f

    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        alpha = 90
        strokeWidth = 2f
    }
    private val levelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        strokeWidth = 4f
    }
    private val referencePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        alpha = 140
        strokeWidth = 2f
        pathEffect = DashPathEffect(floatArrayOf(12f, 12f), 0f)
    }

    fun setFrameSize(width: Int, height: Int) {
        // Skips a redraw when the size is unchanged.
        if (width == frameWidth && height == frameHeight) return
        frameWidth = width
        frameHeight = height
        invalidate()
    }

    fun setAttitude(pitch: Int, roll: Int) {
        pitchDeg = pitch.toFloat()
        rollDeg = roll.toFloat()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw on the largest centered rect with the frame's aspect ratio
        // that fits the view; fall back to the whole view without a frame size.
        val scale = if (frameWidth > 0 && frameHeight > 0)
            minOf(width.toFloat() / frameWidth, height.toFloat() / frameHeight) else 0f
        val w = if (scale > 0) frameWidth * scale else width.toFloat()
        val h = if (scale > 0) frameHeight * scale else height.toFloat()
        val left = (width - w) / 2f
        val top = (height - h) / 2f

        // Rule of thirds.
        for (i in 1..2) {
            val x = left + w * i / 3f
            canvas.drawLine(x, top, x, top + h, gridPaint)
            val y = top + h * i / 3f
            canvas.drawLine(left, y, left + w, y, gridPaint)
        }

        // Center crosshair.
        val cx = width / 2f
        val cy = height / 2f
        val cross = 24f
        canvas.drawLine(cx - cross, cy, cx + cross, cy, gridPaint)
        canvas.drawLine(cx, cy - cross, cx, cy + cross, gridPaint)

        // Reference bar (dashed, fixed horizontal) + tilting level line.
        val half = minOf(w, h) * 0.28f
        canvas.drawLine(cx - half, cy, cx + half, cy, referencePaint)

        // The tolerance is inclusive, so a roll of exactly ±2 draws green.
        levelPaint.color = if (abs(rollDeg) <= LEVEL_TOLERANCE_DEG)
            Color.rgb(76, 175, 80)
        else
            Color.rgb(255, 152, 0)
        canvas.save()
        // Positive canvas rotation is clockwise, so a positive roll tilts the line
        // counterclockwise. save/restore keeps the rotation from affecting later drawing on this
        // canvas.
        canvas.rotate(-rollDeg, cx, cy)
        canvas.drawLine(cx - half, cy, cx + half, cy, levelPaint)
        canvas.restore()
    }
}
