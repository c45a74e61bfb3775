package com.elsavik.link.fleet.ui

import com.elsavik.link.fleet.FleetPhoto
import com.elsavik.link.recognition.Verdict

/** A gallery list row: a day header, or a shot with its badge. */
sealed class Row {
    data class Day(val key: String, val label: String, val count: Int) : Row()
    /**
     * The verdict defaults to null, so a shot without one still gets a row.
     */
    data class Shot(val photo: FleetPhoto, val verdict: Verdict? = null) : Row()
}
