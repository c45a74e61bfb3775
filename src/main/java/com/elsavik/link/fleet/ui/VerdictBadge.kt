/*
 * Turns a recognition's verdict into a labelled, colour-tinted chip on a thumbnail, and hides the
 * chip when no verdict maps.
 */
package com.elsavik.link.fleet.ui

import android.content.res.ColorStateList
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.elsavik.link.R
import com.elsavik.link.recognition.Recognition
import com.elsavik.link.recognition.Verdict

/** The colour-coded verdict chip of a thumbnail. */
object VerdictBadge {
    /** [recognition] = null (or any other verdict) hides the badge. */
    fun bind(badge: TextView, recognition: Recognition?) {
        // A null recognition makes the subject null, so it falls to the else branch.
        val (text, colorRes) = when (recognition?.verdict) {
            Verdict.PERSON -> "Person" to R.color.accent
            Verdict.VEHICLE -> "Vehicle" to R.color.state_warning
            Verdict.VEHICLE_LEFT -> "Vehicle left" to R.color.state_warning
            Verdict.ANIMAL -> "Animal" to R.color.accent_pale
            else -> {
                badge.isVisible = false
                // Returning early leaves the old text and tint on the hidden badge.
                return
            }
        }
        badge.text = text
        badge.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(badge.context, colorRes))
        // Needed because an earlier bind of the same view may have hidden it.
        badge.isVisible = true
    }
}
