package com.elsavik.link.fleet.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import java.util.Locale

/**
 * One column per hour of a 24-hour day, each count drawn as a small
 * vertical bar. A column with no count has no bar, only its trough.
 *
 * [highlight] is an optional second series drawn OVER the same columns;
 * while it is set, the first series is drawn faintly behind it.
 * Every column left of [unknownBefore] is drawn as not yet known.
 *
 * Reports taps as an hour index ([onPick]). Labels sit under the hours
 * given in [marks] only.
 */
class HourStripView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    private val density = resources.displayMetrics.density

    /** Count for each hour (00=first). */
    var counts: IntArray = IntArray(24)
        set(value) { field = if (value.isEmpty()) IntArray(24) else value; invalidate() }

    /** Which labels to print. */
    var marks: List<Pair<Int, String>> = DAY_MARKS
        set(value) { field = value; invalidate() }

    /** While true, taps are ignored. */
    var loading: Boolean = false
        set(value) { field = value; invalidate() }

    /** Hour drawn in the accent colour. -1 = none. */
    var current: Int = -1
        set(value) { field = value.coerceIn(-1, counts.size - 1); invalidate() }

    /** A second series drawn over the first, or null. */
    var highlight: IntArray? = null
        set(value) { field = value?.takeIf { it.size == counts.size }; invalidate() }

    /** Hours BELOW this render as "still loading". -1 = all known. */
    var unknownBefore: Int = -1
        set(value) { field = value.coerceIn(-1, counts.size - 1); invalidate() }

    /** Fired with the tapped hour; taps on empty columns are ignored. */
    var onPick: ((Int) -> Unit)? = null

    private val ground = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.dark_tile)
    }
    private val bar    = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent_pale)
    }
    private val here   = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent)
    }
    private val faint  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent_pale)
        alpha = 60
    }
    private val label  = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_muted)
        textSize = 9.5f * density
    }

    private fun dp(v: Int) = v * density
    private val gap: Float get() = dp(2)
    /**
     * This is the width left after the gaps, shared evenly. For example, at 500px wide and density
     * 2, the gap is 4px and (500 - 23*4) / 24 = 17px, so xAt(1) = 21px.
     */
    private val column: Float get() = (width - gap * (counts.size - 1)) / counts.size
    private fun xAt(i: Int) = i * (column + gap)

    init {
        // A clickable view consumes ACTION_DOWN in View.onTouchEvent, which is what lets the later
        // ACTION_UP reach this view at all.
        isClickable = true
        contentDescription = context.getString(R.string.gallery_hours_desc)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height is always 52dp, and the width takes whatever the spec gives.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), dp(52).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        // The bottom 13dp is kept free for the hour labels.
        val bottom = height - dp(13)
        // When every count is zero, max stays 0 and no bar is drawn.
        val max = counts.maxOrNull() ?: 0
        for (i in counts.indices) {
            val left = xAt(i)
            val right = left + column
            // A low trough behind every column, so an empty hour stays
            // visible instead of vanishing.
            canvas.drawRoundRect(
                RectF(left, bottom - dp(3), right, bottom),
                density * 1.5f, density * 1.5f, ground,
            )
            if (unknownBefore >= 0 && i < unknownBefore) {
                // A column not known yet: a taller trough, no filled bar.
                canvas.drawRoundRect(
                    RectF(left, bottom - dp(9), right, bottom),
                    density * 1.5f, density * 1.5f, ground,
                )
                continue
            }
            if (max > 0 && counts[i] > 0) {
                // Every non-zero bar gets at least 3dp, plus its share of the rest. With bottom at
                // 39dp, 5 of a max of 10 gives 3 + 33 * 0.5 = 19.5dp.
                val h = dp(3) + (bottom - dp(6)) * (counts[i] / max.toFloat())
                val trail = highlight
                if (trail == null) {
                    canvas.drawRoundRect(
                        RectF(left, bottom - h, right, bottom),
                        dp(2), dp(2),
                        if (i == current) here else bar,
                    )
                } else {
                    // The first series faintly behind, the second drawn over it,
                    // scaled to its own maximum.
                    canvas.drawRoundRect(
                        RectF(left, bottom - h, right, bottom), dp(2), dp(2), faint,
                    )
                    // The setter only accepts a highlight of the same size as counts, so indexing
                    // it by i stays in range. It is drawn only in columns whose first-series count
                    // is above zero.
                    val top = trail[i]
                    val topMax = trail.maxOrNull() ?: 0
                    if (top > 0 && topMax > 0) {
                        val hh = dp(3) + (bottom - dp(6)) * (top / topMax.toFloat())
                        canvas.drawRoundRect(
                            RectF(left, bottom - hh, right, bottom), dp(2), dp(2), here,
                        )
                    }
                }
            }
        }
        for ((hour, text) in marks) {
            // Each label starts at its column's left edge.
            canvas.drawText(text, xAt(hour), height - dp(2), label)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_UP) return super.onTouchEvent(event)
        // The tap x is mapped to a column and clamped, so taps past either edge pick the first or
        // last hour.
        val i = (event.x / (column + gap)).toInt().coerceIn(0, counts.size - 1)
        // Columns not known yet are not pickable.
        val columnKnown = unknownBefore < 0 || i >= unknownBefore
        // While a highlight is set, whether a column can be picked depends on its value, not on
        // counts.
        if (!loading && columnKnown && (highlight?.get(i) ?: counts[i]) > 0) {
            // This keeps the click reported to accessibility services as well as the callback.
            performClick()
            onPick?.invoke(i)
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    companion object {
        // Locale.ENGLISH keeps the digits ASCII, giving "00", "06", "12" and "18".
        val DAY_MARKS = listOf(0, 6, 12, 18).map { it to String.format(Locale.ENGLISH, "%02d", it) }
    }
}
