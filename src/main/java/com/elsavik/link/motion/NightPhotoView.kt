package com.elsavik.link.motion

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import com.elsavik.link.R

/**
 * A small dark scene with a figure in it, drawn for the chosen night mode: grain for "iso",
 * a glow around the light for "hdr", and ghosted figures with a light streak otherwise.
 */
class NightPhotoView(context: Context) : View(context) {

    /**
     * Changing the mode redraws at once.
     */
    var mode: String = "iso"
        set(value) { field = value; invalidate() }

    private val density = resources.displayMetrics.density
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size ignores the parent's limits: 110 dp wide, with height at 86/150 of it. At
        // density 2 that is 220 × 126 px.
        val w = (110 * density).toInt()
        setMeasuredDimension(w, (w * 86 / 150f).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        // All drawing is in a 150 × 86 unit space scaled by u.
        val u = width / 150f
        fill.color = ContextCompat.getColor(context, R.color.dark_background)
        canvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), 8 * u, 8 * u, fill)
        // A ground line behind the figure.
        stroke.color = 0xFF23262C.toInt(); stroke.strokeWidth = 1.2f * u
        canvas.drawLine(0f, 68 * u, width.toFloat(), 68 * u, stroke)

        when (mode) {
            "iso" -> {
                // Sparse pseudo-random grain from a fixed seed, so it looks the same every draw.
                fill.color = 0xFF20242A.toInt()
                var seed = 7
                repeat(34) {
                    // The mask keeps seed non-negative, so the remainders below stay in range.
                    // Overflow wraps the same way every time, so the grain never moves.
                    seed = (seed * 1103515245 + 12345) and 0x7fffffff
                    val sx = (seed % 148) * u
                    // Grain sits 0 to 147 units across and 6 to 65 down, above the ground line at
                    // 68.
                    val sy = ((seed / 148) % 60 + 6) * u
                    canvas.drawRect(sx, sy, sx + 2 * u, sy + 2 * u, fill)
                }
                figure(canvas, u, 58f, 0xFF2B3038.toInt(), 1f)
                fill.color = 0xFF8A7A3A.toInt()
                canvas.drawCircle(78 * u, 46 * u, 2.6f * u, fill)
            }
            "hdr" -> {
                // The light with a faint glow around it.
                figure(canvas, u, 58f, 0xFF6E7681.toInt(), 1f)
                // A translucent disc in the light's hue, drawn before the solid core so the core
                // sits on top.
                fill.color = Color.argb(56, 245, 179, 60)
                canvas.drawCircle(78 * u, 46 * u, 5.5f * u, fill)
                fill.color = 0xFFF5B33C.toInt()
                canvas.drawCircle(78 * u, 46 * u, 2.6f * u, fill)
            }
            else -> {
                // The same figure at three positions, plus a streak of light.
                figure(canvas, u, 53f, 0xFF8A93A0.toInt(), 0.25f)
                figure(canvas, u, 58f, 0xFF8A93A0.toInt(), 0.45f)
                figure(canvas, u, 63f, 0xFF8A93A0.toInt(), 0.25f)
                stroke.color = 0xFFF5B33C.toInt(); stroke.strokeWidth = 3.4f * u
                stroke.strokeCap = Paint.Cap.ROUND; stroke.alpha = 230
                canvas.drawLine(70 * u, 47 * u, 132 * u, 47 * u, stroke)
                // The stroke paint is shared, so full alpha is restored for the next draw.
                stroke.alpha = 255
                fill.color = 0xFFFFD98A.toInt()
                canvas.drawCircle(70 * u, 47 * u, 3f * u, fill)
            }
        }
    }

    private fun figure(canvas: Canvas, u: Float, cx: Float, color: Int, alpha: Float) {
        fill.color = color
        // Alpha is set after color because setting the colour also replaces the alpha.
        fill.alpha = (255 * alpha).toInt()
        canvas.drawCircle(cx * u, 30 * u, 6f * u, fill)
        canvas.drawRect((cx - 6f) * u, 40 * u, (cx + 6f) * u, 62 * u, fill)
        // Only the full-opacity figure gets the arm; ghosted ones are body and head alone.
        if (alpha >= 1f) {
            stroke.color = color; stroke.strokeWidth = 3f * u; stroke.strokeCap = Paint.Cap.ROUND
            canvas.drawLine((cx + 6f) * u, 46 * u, (cx + 16f) * u, 46 * u, stroke)
        }
        fill.alpha = 255
    }

}
