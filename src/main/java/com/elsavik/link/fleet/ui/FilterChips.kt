package com.elsavik.link.fleet.ui

import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import com.elsavik.link.R
import com.elsavik.link.recognition.PhotoFilter
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec
import com.google.android.material.progressindicator.IndeterminateDrawable

/**
 * Chip filters with a spinner riding the chip whose count is still being waited
 * on.
 */
object FilterChips {

    /** Inflates one chip per filter, checks [selected], and returns the chips keyed by filter. */
    fun build(
        group: ChipGroup,
        filters: List<PhotoFilter>,
        selected: PhotoFilter,
        onPick: (PhotoFilter) -> Unit,
    ): Map<PhotoFilter, Chip> {
        // Old chips go first, so a rebuild does not stack a second set in the group.
        group.removeAllViews()
        val inflater = LayoutInflater.from(group.context)
        // With two equal filters, both chips are added but the map keeps only the last one.
        return filters.associateWith { filter ->
            val chip = inflater.inflate(R.layout.item_range_chip, group, false) as Chip
            chip.id = View.generateViewId()  // unique id so the group can check it
            chip.text = filter.label
            chip.setOnClickListener { onPick(filter) }
            group.addView(chip)
            // Checked after addView so the group can find the chip by its id.
            if (filter == selected) group.check(chip.id)
            chip
        }
    }

    /** The chip reads its label and [count], with a spinner while [pending]. */
    fun label(chip: Chip, filter: PhotoFilter, count: Int?, pending: Boolean) {
        // A null count shows the bare label; zero still shows "label 0".
        chip.text = if (count == null) filter.label else "${filter.label} $count"

        if (pending) {
            // The spinner is created once and kept in the chip's tag.
            val spinner = (chip.tag as? IndeterminateDrawable<CircularProgressIndicatorSpec>)
                ?: spinner(chip).also { chip.tag = it }
            // Only a newly attached spinner is restarted, so repeated calls while pending do not
            // reset its animation.
            if (chip.chipIcon !== spinner) {
                chip.chipIcon = spinner
                spinner.setVisible(true, true)
            }
            chip.isChipIconVisible = true
        } else {
            chip.isChipIconVisible = false
        }
    }

    /** A small accent-coloured circular indeterminate spinner sized for a chip icon. */
    private fun spinner(chip: Chip): IndeterminateDrawable<CircularProgressIndicatorSpec> {
        val scale = chip.context.resources.displayMetrics.density
        val spec = CircularProgressIndicatorSpec(chip.context, null).apply {
            indicatorColors = intArrayOf(ContextCompat.getColor(chip.context, R.color.accent))
            // At density 2.0 this gives a 24 px spinner with a 4 px track; fractions are
            // truncated.
            indicatorSize = (12 * scale).toInt()
            trackThickness = (2 * scale).toInt()
            indicatorInset = 0
        }
        return IndeterminateDrawable.createCircularDrawable(chip.context, spec)
    }
}
