/*
 * Plots weekly motion-sensor windows as bars on seven Monday-first rows spanning 24 hours.
 * setWindows stores the windows and derives today's row and the current fractional hour from the
 * given zone and time. onDraw then draws labels, tracks, bars, an hour axis and, once setWindows
 * has run, a "now" cursor on today's row. Until then today is -1 and no cursor or bold label
 * appears.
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
import com.elsavik.link.config.MotionSchedule
import java.util.Calendar
import java.util.TimeZone

/**
 * The motion-sensor window visualizer: 7 rows (Mon..Sun), a 24 h axis, windows as accent
 * blocks, today highlighted, and a "now" cursor.
 */
class MotionWindowsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Each window's day and start/end minutes place one bar.
     */
    private var windows: List<MotionSchedule.Window> = emptyList()
    private var today = -1   // 0 = Mon
    /**
     * Stays null until setWindows runs, which suppresses the cursor.
     */
    private var nowHour: Double? = null

    private val density = resources.displayMetrics.density
    private val rowH = 16f * density
    private val gap = 3f * density
    private val labelW = 36f * density
    private val axisH = 14f * density
    private val accent = ContextCompat.getColor(context, R.color.accent)
    private val ink = ContextCompat.getColor(context, R.color.text_secondary)

    private val band = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14FFFFFF }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ink; textSize = 10f * density }
    private val now = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCCFFFFFF.toInt(); strokeWidth = 1.5f * density }

    private val names = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

    /**
     * Must be called for any bars or cursor to appear. The current time is captured here, so the
     * cursor moves only when this is called again.
     */
    fun setWindows(windows: List<MotionSchedule.Window>, zone: TimeZone, nowMs: Long = System.currentTimeMillis()) {
        this.windows = windows
        // The day and hour are read in the given zone, not the device's default.
        val calendar = Calendar.getInstance(zone).also { it.timeInMillis = nowMs }
        // Calendar: SUNDAY = 1 .. SATURDAY = 7 → Mon-based 0..6
        today = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
        // Minutes become a fraction and seconds are dropped, so 14:30 gives 14.5.
        nowHour = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) / 60.0
        requestLayout(); invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Seven rows with trailing gaps, then the axis strip and one more gap.
        setMeasuredDimension(width, (7 * (rowH + gap) + axisH + gap).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val gridLeft = labelW
        // A 2dp right margin keeps the bars off the edge.
        val gridRight = width - 2f * density
        // A day spans 1440 minutes, so a 720px grid gives 0.5px per minute.
        val minuteW = (gridRight - gridLeft) / 1440f

        for (day in 0 until 7) {
            val top = day * (rowH + gap)
            // Day labels, bold for today.
            text.textAlign = Paint.Align.LEFT
            // The Paint is shared across rows, so the bold flag is set on every row.
            text.isFakeBoldText = day == today
            canvas.drawText(names[day], 0f, top + rowH * 0.75f, text)

            canvas.drawRoundRect(
                RectF(gridLeft, top, gridRight, top + rowH),
                3f * density, 3f * density, track
            )
            // Window days count from Sunday = 0, rows from Monday.
            for (window in windows.filter { it.day == (day + 1) % 7 }) {
                // At 0.5px per minute, a window starting at minute 480 (08:00) begins 240px into
                // the grid.
                val left = gridLeft + window.startMinute * minuteW
                val right = gridLeft + window.endMinute * minuteW
                canvas.drawRoundRect(
                    RectF(left, top + 1.5f * density, right, top + rowH - 1.5f * density),
                    2f * density, 2f * density, band
                )
            }
        }
        // Resets the bold flag so the axis labels below are not drawn bold after a Sunday "today".
        text.isFakeBoldText = false

        // Axis: 0 / 6 / 12 / 18 / 24, clamped so the edge labels stay inside the view.
        val axisTop = 7 * (rowH + gap) + gap
        // The labels are centred on their hour, unlike the left-aligned day names.
        text.textAlign = Paint.Align.CENTER
        for (hour in listOf(0, 6, 12, 18, 24)) {
            // 0h would sit on gridLeft and 24h on gridRight. The clamp shifts them 6dp inward so
            // the centred text is not cut off.
            val x = (gridLeft + hour * 60 * minuteW)
                .coerceIn(gridLeft + 6f * density, gridRight - 6f * density)
            canvas.drawText("${hour}h", x, axisTop + axisH - 3f * density, text)
        }

        // The cursor is drawn only once setWindows has supplied both the time and a valid row.
        nowHour?.let { hour ->
            if (today in 0..6) {
                // 14.5 hours is 870 minutes, which is 435px into a 720px grid.
                val x = gridLeft + (hour * 60 * minuteW).toFloat()
                val y = today * (rowH + gap)
                // The line overhangs the row by half a gap above and below.
                canvas.drawLine(x, y - gap / 2, x, y + rowH + gap / 2, now)
            }
        }
    }
}
