package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.recognition.Verdict

/** One row of the day list: an hour header, or a photo (with an optional verdict). */
sealed class DayRow {
    data class Hour(val label: String) : DayRow()
    /**
     * Verdict is part of equality, so setting it marks the row changed.
     */
    data class Shot(val photo: FleetPhoto, val clock: String, val verdict: Verdict? = null) : DayRow()
}
