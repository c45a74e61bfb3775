package com.elsavik.link.recognition

/**
 * One tracked object: its box at each point, and the motion measured from it.
 */
data class Track(
    val kind: ObjectKind,
    val cocoClass: Int,
    val selected: Boolean,
    /** The track's verdict; only `"coherent"` can count as [moved]. */
    val verdict: String,
    /** Where the track ended. */
    val end: String,
    val appeared: Boolean,
    val points: List<TrackPoint>,
    val speed: Double? = null,
    val pathM: Double? = null,
    val onChange: Boolean = true,
) {
    /** Something moved along it: a coherent track with [onChange] set. */
    val moved: Boolean get() = verdict == "coherent" && onChange

    /** Fewer than two points observed. */
    val glimpse: Boolean get() = points.size < 2

    /**
     * A glimpse spans no time; otherwise it is last minus first, e.g. points at 1200 and 3700 ms
     * give 2500.
     */
    val durationMs: Long get() = if (points.size < 2) 0 else points.last().tMs - points.first().tMs
}
