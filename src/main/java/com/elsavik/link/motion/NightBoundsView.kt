/*
 * Builds two rows of equal-width buttons, one for the night mode's frame-length stops and one for
 * its ISO stops, with a pacing hint beneath them. Both current picks are read once from the
 * incoming settings. Each tap stores the new value and reports it to onChange as a one-entry map
 * keyed by that setting. It then rebuilds every child view, so the highlight and the hint follow
 * the new selection.
 */
package com.elsavik.link.motion

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import com.google.android.material.button.MaterialButton

/**
 * Picks the night mode's longest frame and highest ISO, reporting each pick to [onChange]
 * as a setting and redrawing with the new selection.
 */
class NightBoundsView(
    context: Context,
    values: Map<String, String>,
    private val fpsMax: Int,
    private val onChange: (Map<String, String>) -> Unit,
) : LinearLayout(context) {

    private val density = resources.displayMetrics.density
    /**
     * Held locally so that a rebuild can highlight the current picks without reading the settings
     * again.
     */
    private var frameMaxMs = MotionTuning.frameMaxMs(values)
    private var isoMax = MotionTuning.isoMax(values)

    /**
     * The fields above are initialised before this block runs, so build() sees the starting picks;
     * moving the block above them would hand build() unset values.
     */
    init {
        orientation = VERTICAL
        build()
    }

    /**
     * Discards and recreates every child, so it can run again after each pick without stacking
     * duplicate rows.
     */
    private fun build() {
        removeAllViews()
        addView(label("Longest frame", 13.5f, R.color.text_secondary))
        addView(row(MotionTuning.FRAME_MAX_STOPS.map { MotionTuning.seconds(it) to it },
            frameMaxMs) { value ->
            frameMaxMs = value
            // onChange receives only the key that changed, and it is called before the rebuild.
            onChange(mapOf("motion_night_frame_max_ms" to value.toString()))
            build()
        })

        addView(label("Highest ISO", 13.5f, R.color.text_secondary, top = 14))
        addView(row(MotionTuning.ISO_MAX_STOPS.map { "ISO $it" to it }, isoMax) { value ->
            isoMax = value
            onChange(mapOf("motion_night_iso_max" to value.toString()))
            build()
        })

        // The hint is recomputed from fpsMax and both current picks on every rebuild.
        addView(label(MotionTuning.nightPacingHint(fpsMax, frameMaxMs, isoMax),
            12.5f, R.color.text_secondary, top = 10))
    }

    /**
     * Each button gets zero width with weight 1, so the options share the row equally; a selected
     * value that matches no option leaves every button unhighlighted.
     */
    private fun row(
        options: List<Pair<String, Int>>,
        selected: Int,
        picked: (Int) -> Unit,
    ): LinearLayout = LinearLayout(context).apply {
        orientation = HORIZONTAL
        options.forEach { (title, value) ->
            val on = value == selected
            addView(MaterialButton(
                ContextThemeWrapper(context, R.style.DvbSecondaryTheme),
            ).apply {
                text = title
                isAllCaps = false
                textSize = 13.5f
                minWidth = 0
                minHeight = dp(44)
                insetTop = 0
                insetBottom = 0
                setPadding(dp(6), 0, dp(6), 0)
                backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        context,
                        if (on) R.color.accent else R.color.dark_tile,
                    ),
                )
                setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (on) R.color.on_accent else R.color.text_primary,
                    ),
                )
                // Tapping the button that is already selected does nothing, so the same setting is
                // not reported again.
                setOnClickListener { if (!on) picked(value) }
            }, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = dp(6)
                topMargin = dp(6)
            })
        }
    }

    private fun label(text: String, size: Float, colour: Int, top: Int = 0) =
        TextView(context).apply {
            this.text = text; textSize = size
            setTextColor(ContextCompat.getColor(context, colour))
            // Only text_primary labels get the medium typeface; every call in build() passes
            // text_secondary.
            if (colour == R.color.text_primary) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            setPadding(0, dp(top), 0, 0)
        }

    /**
     * Converts dp to pixels, truncating toward zero; at density 2.75, dp(6) is 16 px.
     */
    private fun dp(v: Int) = (v * density).toInt()
}
