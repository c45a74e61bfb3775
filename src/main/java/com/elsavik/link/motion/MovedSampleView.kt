package com.elsavik.link.motion

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

import androidx.core.content.ContextCompat

import com.elsavik.link.R

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/* A small labeled sketch in a dark panel: a still car, the dashed zigzag of an erratic
 * bird, and a person with an arrowed trail in the accent color. */
class MovedSampleView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val panel = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.dark_background) }
    private val still = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.ui_outline) }
    private val moved = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.accent) }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val caption = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, R.color.text_muted); textSize = 10.5f * density }

    /**
     * The width follows the parent, and the height is a fixed 104 dp: a 4 dp top margin, the 76 dp
     * panel, then a label baseline at 94 dp.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) =
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), (104 * density).toInt())

    override fun onDraw(canvas: Canvas) {
        val top = 4 * density
        val panelHeight = 76 * density
        fun panelY(x: Float) = top + panelHeight * x            // y at fraction x of the panel height
        // The bird's start and the person's head both sit at 30% of the panel height.
        val sky = top + panelHeight * 0.30f

        // The panel behind the sketch.
        canvas.drawRoundRect(RectF(0f, top, width.toFloat(), top + panelHeight), 7f * density, 7f * density, panel)

        // The still car: a rounded block, low and left.
        val carLeft = width * 0.06f
        canvas.drawRoundRect(
            RectF(carLeft, panelY(0.58f), width * 0.30f, panelY(0.88f)),
            3f * density, 3f * density, still,
        )

        // The erratic bird: a dashed zigzag across the upper part.
        line.color = still.color
        // One Paint is restyled for each stroke, so every figure must set its own color, width and
        // effect.
        line.strokeWidth = 1.6f * density
        line.pathEffect = DashPathEffect(floatArrayOf(3f * density, 3f * density), 0f)
        val birdPath = Path().apply {
            moveTo(width * 0.36f, sky)
            listOf(0.40f to 0.14f, 0.44f to 0.34f, 0.48f to 0.12f, 0.52f to 0.32f, 0.55f to 0.18f)
                .forEach { (x, y) -> lineTo(width * x, panelY(y)) }
        }
        canvas.drawPath(birdPath, line)
        // The dash is cleared so the person's trail draws solid with the same Paint.
        line.pathEffect = null

        // The moving person with an accent-colored arrowed trail.
        line.color = moved.color
        line.strokeWidth = 2.4f * density
        val personX = width * 0.88f
        val personFoot = panelY(0.62f)
        val trail = Path().apply {
            moveTo(width * 0.62f, panelY(0.80f))
            quadTo(width * 0.72f, panelY(0.56f), personX, personFoot)
        }
        canvas.drawPath(trail, line)
        // This is the direction from the quad's control point to its end, which is tangent to the
        // trail at the foot.
        val heading = atan2((personFoot - panelY(0.56f)).toDouble(), (personX - width * 0.72f).toDouble())
        // Two 8 dp barbs are turned back by π and spread 0.5 rad either side of the reversed
        // heading.
        for (barb in doubleArrayOf(-0.5, 0.5)) {
            canvas.drawLine(
                personX, personFoot,
                personX + (8f * density * cos(heading + Math.PI + barb)).toFloat(),
                personFoot + (8f * density * sin(heading + Math.PI + barb)).toFloat(),
                line,
            )
        }
        // The head is 10 dp right of the trail's end, and the body spans 5.5–14.5 dp below it.
        canvas.drawCircle(personX + 10f * density, sky, 5.5f * density, moved)
        canvas.drawRect(
            personX + 5.5f * density, top + panelHeight * 0.40f,
            personX + 14.5f * density, top + panelHeight * 0.72f,
            moved,
        )

        // Labels under each figure; the person's label takes the accent color.
        val labelBaseline = top + panelHeight + 14 * density
        canvas.drawText("car · still", carLeft, labelBaseline, caption)
        canvas.drawText("bird · erratic", width * 0.36f, labelBaseline, caption)
        caption.color = moved.color
        canvas.drawText("person · sent", width * 0.66f, labelBaseline, caption)
        // The muted color is restored because caption persists across frames and would otherwise
        // stay accent.
        caption.color = ContextCompat.getColor(context, R.color.text_muted)
    }
}
