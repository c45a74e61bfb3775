package com.elsavik.link.box.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import java.util.Locale

/**
 * A small chart of one or more series over a day's hours ([setHourly]) or over a run of
 * days ([setDaily]): columns or lines, the emphasized series drawn in the accent colour,
 * the top and bottom of the scale written on the left. Pure custom view — no chart library.
 */
class SeriesChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /** How a series is drawn. */
    enum class Mark { COLUMN, LINE }

    /** Points as (x, value): x is the hour of day, or the day's index in the labels. */
    class Series(
        val points: List<Pair<Double, Double>>,
        val mark: Mark = Mark.LINE,
        val emphasized: Boolean = false,
    )

    private var series: List<Series> = emptyList()
    /** Labels under the x axis, one per slot; empty for the hourly axis. */
    private var labels: List<String> = emptyList()
    /** Number of x slots: 24 hours, or one per label. */
    private var slots = 24
    private var unit = ""
    private var decimals = 0
    private var fixedMin = false

    private val density = resources.displayMetrics.density
    private val axisW = 40f * density
    private val axisH = 14f * density
    private val chartH = 110f * density

    private val grid = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * density
        color = ContextCompat.getColor(context, R.color.ui_outline)
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_secondary)
        textSize = 10f * density
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }

    /** Series over the 24 hours of a day. [fixedMin] starts the scale at zero. */
    fun setHourly(series: List<Series>, unit: String, decimals: Int, fixedMin: Boolean) {
        set(series, emptyList(), 24, unit, decimals, fixedMin)
    }

    /** Series over days, x being the index in [labels]. [fixedMin] starts the scale at zero. */
    fun setDaily(series: List<Series>, labels: List<String>, unit: String, decimals: Int, fixedMin: Boolean) {
        // A single day still gets one slot.
        set(series, labels, labels.size.coerceAtLeast(1), unit, decimals, fixedMin)
    }

    private fun set(series: List<Series>, labels: List<String>, slots: Int, unit: String, decimals: Int, fixedMin: Boolean) {
        this.series = series
        this.labels = labels
        this.slots = slots
        this.unit = unit
        this.decimals = decimals
        this.fixedMin = fixedMin
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is fixed: the plot and the axis labels under it.
        setMeasuredDimension(
            resolveSize((320 * density).toInt(), widthMeasureSpec),
            (chartH + axisH + 4 * density).toInt(),
        )
    }

    override fun onDraw(canvas: Canvas) {
        val values = series.flatMap { s -> s.points.map { it.second } }
        if (values.isEmpty()) return
        // A flat series gets a scale one unit high so it draws mid-height rather than dividing by
        // zero.
        var lo = if (fixedMin) minOf(0.0, values.min()) else values.min()
        var hi = values.max()
        if (hi <= lo) { lo -= 0.5; hi += 0.5 }
        val top = 4f * density
        val plotW = width - axisW
        val slotW = plotW / slots
        fun y(v: Double) = (top + (chartH - top) * (1 - (v - lo) / (hi - lo))).toFloat()
        // The slot's centre, so hour 0 and the first day sit inside the plot.
        fun x(at: Double) = (axisW + (at + 0.5) * slotW).toFloat()

        canvas.drawLine(axisW, top, width.toFloat(), top, grid)
        canvas.drawLine(axisW, chartH, width.toFloat(), chartH, grid)
        canvas.drawText(label(hi), 0f, top + text.textSize, text)
        canvas.drawText(label(lo), 0f, chartH, text)

        for (s in series) {
            val colour = ContextCompat.getColor(context, if (s.emphasized) R.color.accent else R.color.text_secondary)
            when (s.mark) {
                Mark.COLUMN -> {
                    fill.color = colour
                    fill.alpha = 160
                    // Columns rise from the bottom of the scale, two thirds of a slot wide.
                    for ((at, v) in s.points) {
                        canvas.drawRect(x(at) - slotW / 3, y(v), x(at) + slotW / 3, y(lo), fill)
                    }
                }
                Mark.LINE -> {
                    stroke.color = colour
                    stroke.strokeWidth = (if (s.emphasized) 2.5f else 1.5f) * density
                    val path = Path()
                    s.points.sortedBy { it.first }.forEachIndexed { i, (at, v) ->
                        if (i == 0) path.moveTo(x(at), y(v)) else path.lineTo(x(at), y(v))
                    }
                    canvas.drawPath(path, stroke)
                }
            }
        }

        val axisY = chartH + axisH
        if (labels.isEmpty()) {
            for (h in 0 until 24 step 6) canvas.drawText("$h", x(h.toDouble()) - slotW / 2, axisY, text)
        } else {
            // Every label when they fit, otherwise about six spread over the days.
            val step = (labels.size + 5) / 6
            for (i in labels.indices step step.coerceAtLeast(1)) {
                canvas.drawText(labels[i], x(i.toDouble()) - slotW / 2, axisY, text)
            }
        }
    }

    /** A scale value with the chart's decimals and unit, e.g. "12.5 V". */
    private fun label(v: Double): String =
        String.format(Locale.ENGLISH, "%.${decimals}f", v) + if (unit.isBlank()) "" else " $unit"
}
