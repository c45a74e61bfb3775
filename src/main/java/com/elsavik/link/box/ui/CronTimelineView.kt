/*
 * Draws a per-day timeline of cron jobs: one track per job, with a cell for each hour that has
 * executions, shaded by how many it has. setJobs turns the jobs into rows of hourly counts and
 * labels, and works out the current hour as a fraction. It then asks for a new layout and a
 * redraw. onMeasure sizes the height from the number of rows. onDraw paints the labels, tracks,
 * cells, the hour axis and an optional line marking now, all from the shared rows and nowHour
 * state.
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
import com.elsavik.link.config.CronJob
import java.util.Calendar
import java.util.TimeZone

/** Each job on its own horizontal track, one cell per hour, darker = more
 *  executions, plus a line marking "now". Drawn in Canvas. */
class CronTimelineView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * perHour is read by index 0 to 23 in onDraw, so it needs at least 24 entries.
     */
    data class Row(val job: CronJob, val perHour: IntArray, val label: String)

    private val density = resources.displayMetrics.density
    private val rowH = 22 * density
    private val gap = 4 * density
    private val labelW = 64 * density
    private val axisH = 14 * density

    private val accent = ContextCompat.getColor(context, R.color.accent)
    private val blue = ContextCompat.getColor(context, R.color.blue_200)
    private val amber = ContextCompat.getColor(context, R.color.state_warning)
    private val grey = ContextCompat.getColor(context, R.color.state_neutral)
    private val ink = ContextCompat.getColor(context, R.color.text_secondary)

    private val cell = Paint(Paint.ANTI_ALIAS_FLAG)
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14FFFFFF }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; textSize = 10 * density }
    private val now = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCFFFFFF.toInt(); strokeWidth = 1.5f * density }

    private var rows: List<Row> = emptyList()
    private var nowHour: Double? = null

    fun setJobs(jobs: List<CronJob>, dayStart: Long, zone: TimeZone, nowMs: Long? = System.currentTimeMillis()) {
        rows = jobs.map { j ->
            val ph = j.expression?.occurrencesPerHour(dayStart, zone) ?: IntArray(24)
            Row(j, ph, shortLabel(j))
        }
        // Turns nowMs into a fractional hour in the given zone, so 14:30 becomes 14.5; passing
        // null for nowMs hides the now line.
        nowHour = nowMs?.let { ms -> Calendar.getInstance(zone).apply { timeInMillis = ms }
            .let { it[Calendar.HOUR_OF_DAY] + it[Calendar.MINUTE] / 60.0 } }
        // Layout is requested because the measured height depends on the row count.
        requestLayout()
        invalidate()
    }

    private fun shortLabel(j: CronJob): String = when {
        j.technical -> if (j.command.startsWith("send daily")) "daily" else "log stat"
        j.isCapture() -> (j.family ?: "photo").let { if (it == "video") "video" else if (it == "burst") "burst" else "photo" } +
            (j.post?.let { " · $it" } ?: "")
        else -> j.command.take(10)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // For example, 3 rows at density 1 give 3 × 26 + 14 + 4 = 96 px. The lower bound keeps an
        // empty list at rowH + axisH tall.
        val h = (rows.size * (rowH + gap) + axisH + gap).toInt().coerceAtLeast((rowH + axisH).toInt())
        setMeasuredDimension(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The track width excludes the label column and leaves a 2 dp margin on the right.
        val w = width.toFloat() - labelW - 2 * density
        val cellW = w / 24f

        rows.forEachIndexed { i, row ->
            val top = i * (rowH + gap)
            // A disabled job is grey whatever its family or technical flag.
            val colour = when {
                !row.job.enabled -> grey
                row.job.technical -> 0x66FFFFFF
                row.job.family == "burst" -> blue
                row.job.family == "video" -> amber
                else -> accent
            }
            text.textAlign = Paint.Align.LEFT
            canvas.drawText(row.label, 0f, top + rowH * 0.68f, text)

            canvas.drawRoundRect(RectF(labelW, top, labelW + w, top + rowH), 3 * density, 3 * density, track)
            // An empty or all-zero row falls back to 1, so the division below never divides by
            // zero.
            val maxCount = row.perHour.maxOrNull()?.takeIf { it > 0 } ?: 1
            for (h in 0 until 24) {
                if (row.perHour[h] == 0) continue
                // With a row maximum of 4, a count of 1 gives 0.35 + 0.1625 = 0.5125, and a count
                // of 4 gives full opacity.
                val alpha = (0.35f + 0.65f * row.perHour[h] / maxCount).coerceAtMost(1f)
                // Keeps the RGB of the row colour and replaces its alpha byte with the scaled
                // alpha.
                cell.color = (colour and 0x00FFFFFF) or ((alpha * 255).toInt() shl 24)
                canvas.drawRoundRect(
                    RectF(labelW + h * cellW + density, top + 2 * density,
                          labelW + (h + 1) * cellW - density, top + rowH - 2 * density),
                    2 * density, 2 * density, cell)
            }
        }

        val axisTop = rows.size * (rowH + gap) + gap
        text.textAlign = Paint.Align.CENTER
        listOf(0, 6, 12, 18, 24).forEach { h ->
            val x = labelW + h * cellW
            // Clamping keeps the 0h and 24h labels from spilling past the ends of the track.
            canvas.drawText("${h}h", x.coerceIn(labelW + 6 * density, labelW + w - 6 * density),
                axisTop + axisH - 3 * density, text)
        }

        nowHour?.let { hv ->
            val x = labelW + (hv / 24.0 * w).toFloat()
            canvas.drawLine(x, 0f, x, axisTop, now)
        }
    }
}
