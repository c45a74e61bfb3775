/*
 * Renders one look of a recorded event. Each grid pixel becomes gray, or, in change mode, an
 * accent mark wherever the gain-scaled brightness differs from the record's background by more
 * than its threshold. The pixels fill one reused bitmap sized to the upright grid, which is
 * stretched without filtering to the view's width. onMeasure sets the height to keep the grid's
 * aspect. Footprint centres of looks up to the current index form a dotted trail, and the current
 * footprint gets a rectangle; setting index or showChange redraws.
 */
package com.elsavik.link.motion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import com.elsavik.link.recognition.EventRecord
import kotlin.math.abs

/**
 * One look of one [EventRecord], drawn from the record itself.
 *
 * The change map marks where the frame departs from the record's background beyond its
 * threshold. The trail up to this look and the frame around its footprint are drawn on top.
 */
class RecordLookView(context: Context, private val record: EventRecord) : View(context) {

    var index = 0
        set(value) {
            // With no looks the upper bound becomes 0, and onDraw then returns early because
            // getOrNull finds nothing; with 5 looks, 9 becomes 4.
            field = value.coerceIn(0, (record.looks.size - 1).coerceAtLeast(0))
            invalidate()
        }

    var showChange = true
        set(value) { field = value; invalidate() }

    private val density = resources.displayMetrics.density

    private val gw = record.uprightSize.first
    private val gh = record.uprightSize.second

    private val bitmap = Bitmap.createBitmap(gw, gh, Bitmap.Config.ARGB_8888)
    private val pixels = IntArray(gw * gh)
    private val blocky = Paint().apply { isFilterBitmap = false }

    private val accent = ContextCompat.getColor(context, R.color.accent)
    private val amber = ContextCompat.getColor(context, R.color.cron_amber)

    private val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f * density
        color = accent
    }
    private val trail = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.6f * density
        color = amber
        strokeJoin = Paint.Join.ROUND
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = amber }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // Keeps the grid's aspect: width 360 on a 160x120 grid gives height 270.
        setMeasuredDimension(w, (w.toFloat() * gh / gw).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val look = record.looks.getOrNull(index) ?: return

        // Paint the frame (or how it departs from the background) pixel by pixel.
        for (y in 0 until gh) {
            for (x in 0 until gw) {
                val brightness = record.upright(look.grid, x, y)
                pixels[y * gw + x] = if (!showChange) {
                    gray(brightness)
                } else {
                    // Clamped before comparing, so brightness 200 at gain 1.5 compares as 255, not
                    // 300.
                    val v = (brightness * look.gain).coerceIn(0.0, 255.0)
                    val bg = record.upright(record.background, x, y).toDouble()
                    // Unchanged pixels are dimmed to 35% so marks stand out: brightness 200
                    // becomes gray 70.
                    if (abs(v - bg) > record.pixelThreshold) accent else gray((brightness * 0.35).toInt())
                }
            }
        }
        bitmap.setPixels(pixels, 0, gw, 0, 0, gw, gh)
        // Filtering is off, so each grid cell scales up as a sharp block.
        canvas.drawBitmap(bitmap, Rect(0, 0, gw, gh), RectF(0f, 0f, width.toFloat(), height.toFloat()), blocky)

        // The trail up to this look, and the frame around this look's footprint.
        val sx = width.toFloat() / gw
        val sy = height.toFloat() / gh
        val trailPath = Path()
        var started = false
        // Looks without a footprint are skipped, so the trail joins only located looks, starting
        // with moveTo.
        record.looks.take(index + 1).mapNotNull { it.footprint }.forEach { fp ->
            val px = (fp.cx * sx).toFloat()
            val py = (fp.cy * sy).toFloat()
            if (!started) trailPath.moveTo(px, py) else trailPath.lineTo(px, py)
            started = true
            canvas.drawCircle(px, py, 2.2f * density, dot)
        }
        canvas.drawPath(trailPath, trail)
        look.footprint?.let {
            canvas.drawRect(
                (it.left * sx).toFloat(), (it.top * sy).toFloat(),
                (it.right * sx).toFloat(), (it.bottom * sy).toFloat(), frame,
            )
        }
    }

    private fun gray(v: Int): Int {
        // Clamping keeps out-of-range input a valid colour channel.
        val c = v.coerceIn(0, 255)
        return Color.argb(255, c, c, c)
    }
}
