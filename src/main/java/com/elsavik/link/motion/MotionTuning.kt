package com.elsavik.link.motion

import java.math.BigDecimal
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The stops and the words of the detection tuning: the day's sensitivity, the pause after a
 * detection and the night's exposure bounds.
 */
object MotionTuning {

    /**
     * The day's sensitivities as (display, box value), nearest reach first; their index is the
     * reach drawn by [ReachView] (10, 30 or 60 m).
     */
    val SENSITIVITIES: List<Pair<String, String>> = listOf(
        "Low" to "low",
        "Standard" to "standard",
        "High" to "high",
    )

    /** What a sensitivity lets through; a value the app does not know is named as it is. */
    fun sensitivityHint(value: String): String = when (value) {
        "low" -> "Only what moves close to the box, up to about 10 m: the fewest photos."
        "standard" -> "A person up to about 30 m away."
        "high" -> "Up to about 60 m away: more photos, and more of them for nothing."
        else -> "The box is set to \"$value\"."
    }

    /** The pauses after a detection, as (display, milliseconds). */
    val PAUSES_MS: List<Pair<String, Int>> = listOf(
        "None" to 0,
        "5 s" to 5000,
        "10 s" to 10000,
        "30 s" to 30000,
        "1 min" to 60000,
        "5 min" to 300000,
    )

    /** The index of the stop nearest to [value] on the [weight] scale. */
    fun nearestStop(options: List<Pair<String, Int>>, value: Int, weight: (Int) -> Double): Int =
        options.indices.minBy { abs(weight(options[it].second) - weight(value)) }

    /** Whether the night watch is on: the box's value is "on" or "off". */
    fun nightOn(value: String?): Boolean = value == "on"

    /** The night's longest frames, in milliseconds. */
    val FRAME_MAX_STOPS: List<Int> = listOf(250, 500, 1000, 2000)

    /** The night's highest ISOs. */
    val ISO_MAX_STOPS: List<Int> = listOf(800, 1600, 3200, 6400)

    /** The box's longest night frame, or 1 s when it gives none that reads. */
    fun frameMaxMs(values: Map<String, String>): Int =
        values["motion_night_frame_max_ms"]?.toIntOrNull() ?: 1000

    /** The box's highest night ISO, or 3200 when it gives none that reads. */
    fun isoMax(values: Map<String, String>): Int =
        values["motion_night_iso_max"]?.toIntOrNull() ?: 3200

    /** Milliseconds in seconds: 500 gives "0.5 s", 2000 gives "2 s". */
    fun seconds(ms: Int): String = BigDecimal(ms).movePointLeft(3).stripTrailingZeros().toPlainString() + " s"

    /**
     * What the bounds do to the night's pace: a frame lasts as long as its exposure, so the
     * longest frame caps the [fps] the box may watch at.
     */
    fun nightPacingHint(fps: Int, frameMaxMs: Int, isoMax: Int): String {
        val paced = if (frameMaxMs > 0) minOf(fps.toDouble(), 1000.0 / frameMaxMs) else fps.toDouble()
        val perSecond = paced.roundToInt()
        val pace = if (paced >= 1) "$perSecond frame${if (perSecond > 1) "s" else ""} a second"
        else "one frame every ${seconds(frameMaxMs)}"
        return "In the dark the box watches at $pace at most, up to ISO $isoMax: " +
            "longer frames and a higher ISO see further, but blur what moves and add grain."
    }
}
