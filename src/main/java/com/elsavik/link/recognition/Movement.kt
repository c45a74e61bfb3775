package com.elsavik.link.recognition

import org.json.JSONObject

/**
 * What the box decided for one reported detection: the recognizer's
 * verdict, how long it watched, the path it apparently took, and the
 * tuning in force when the box decided.
 */
data class Movement(
    val verdict: String,
    val observedMs: Long? = null,
    val ended: String? = null,
    val samples: Int? = null,
    val analysed: Int? = null,
    val path: String? = null,
    val straightness: Double? = null,
    val inheritedFrom: Int? = null,
    /** The box's tuning block, kept as raw JSON text. */
    val tuning: String? = null,
    /** Size of the evidence record, when the box sent one. */
    val recordBytes: Int? = null,
) {
    /**
     * Any verdict outside JUDGED, including one the app does not know, counts as not judged.
     */
    val judged: Boolean get() = verdict in JUDGED

    /**
     * Absent fields are written as JSON null rather than left out, and fromJson reads those nulls
     * back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("verdict", verdict)
        .put("observedMs", observedMs ?: JSONObject.NULL)
        .put("ended", ended ?: JSONObject.NULL)
        .put("samples", samples ?: JSONObject.NULL)
        .put("analysed", analysed ?: JSONObject.NULL)
        .put("path", path ?: JSONObject.NULL)
        .put("straightness", straightness ?: JSONObject.NULL)
        .put("inheritedFrom", inheritedFrom ?: JSONObject.NULL)
        .put("tuning", tuning ?: JSONObject.NULL)
        .put("recordBytes", recordBytes ?: JSONObject.NULL)

    /**
     * The box's tuning as one short line, naming only the knobs that
     * differ from the firmware defaults. Known knobs come first in table
     * order, unknown ones after, sorted; `record` is not a tuning knob
     * and is left out.
     */
    fun tuningText(): String? {
        val raw = tuning ?: return null
        // Tuning text that does not parse gives no line instead of throwing.
        val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        // Known knobs keep FIRMWARE's declared order; unknown keys follow alphabetically, and
        // "record" never appears.
        val names = FIRMWARE.keys.filter(o::has) +
            o.keys().asSequence().filter { it !in FIRMWARE && it != "record" }.sorted()
        val changed = names.filter { name ->
            val default = FIRMWARE[name]
            // Unknown knobs always count as changed; a non-numeric value of a known knob reads as
            // NaN, so it counts as changed too.
            default == null || o.optDouble(name) != default
        }
        // When every knob is at its default the result is null, not an empty string.
        if (changed.isEmpty()) return null
        // For example {"slots":8,"watch_ms":3000} gives "watch ms 3000".
        return changed.joinToString(", ") { "${it.replace('_', ' ')} ${o.opt(it)}" }
    }

    companion object {
        /** The verdicts that count as the motion having been judged. */
        val JUDGED: Set<String> = setOf("moved", "still", "erratic", "nothingSelected")

        /** The firmware defaults the tuning line is measured against. */
        private val FIRMWARE: Map<String, Double> = mapOf(
            "watch_ms" to 4000.0,
            "slots" to 8.0,
            "picks" to 3.0,
            "admit" to 0.35,
            "lost_ms" to 1200.0,
            "enough" to 1.0,
            "still" to 0.25,
            "straight" to 0.6,
            "erratic_length" to 0.5,
            "erratic_straight" to 0.4,
            "sure_net" to 0.5,
            "reach" to 2.0,
        )

        fun fromJson(j: JSONObject?): Movement? {
            j ?: return null
            // Without a verdict the whole record is dropped.
            val verdict = j.optString("verdict").takeIf { it.isNotBlank() } ?: return null
            return Movement(
                verdict = verdict,
                observedMs = if (j.has("observedMs") && !j.isNull("observedMs")) j.optLong("observedMs") else null,
                ended = j.optString("ended").takeIf { it.isNotBlank() && !j.isNull("ended") },
                samples = if (j.has("samples") && !j.isNull("samples")) j.optInt("samples") else null,
                analysed = if (j.has("analysed") && !j.isNull("analysed")) j.optInt("analysed") else null,
                path = j.optString("path").takeIf { it.isNotBlank() && !j.isNull("path") },
                straightness = if (j.has("straightness") && !j.isNull("straightness"))
                    j.optDouble("straightness").takeIf { !it.isNaN() } else null,
                inheritedFrom = if (j.has("inheritedFrom") && !j.isNull("inheritedFrom")) j.optInt("inheritedFrom") else null,
                tuning = j.optString("tuning").takeIf { it.isNotBlank() && !j.isNull("tuning") },
                recordBytes = if (j.has("recordBytes") && !j.isNull("recordBytes")) j.optInt("recordBytes") else null,
            )
        }

        /** Reads the `track` block the box sends. */
        fun fromBox(track: JSONObject?): Movement? {
            track ?: return null
            val verdict = track.optString("verdict").takeIf { it.isNotBlank() } ?: return null
            // The path arrives as a nested object; its verdict and straightness are stored flat.
            val path = track.optJSONObject("path")
            // A record block with zero or no bytes leaves recordBytes null.
            return Movement(
                verdict = verdict,
                observedMs = if (track.has("observedMs")) track.optLong("observedMs") else null,
                ended = track.optString("ended").takeIf { it.isNotBlank() },
                samples = if (track.has("samples")) track.optInt("samples") else null,
                analysed = if (track.has("analysed")) track.optInt("analysed") else null,
                path = path?.optString("verdict")?.takeIf { it.isNotBlank() },
                straightness = path?.optDouble("straightness")?.takeIf { !it.isNaN() },
                inheritedFrom = if (track.has("inheritedFromBurstIndex")) track.optInt("inheritedFromBurstIndex") else null,
                tuning = track.optJSONObject("tuning")?.toString(),
                // Only the byte count of the record block is kept.
                recordBytes = track.optJSONObject("record")
                    ?.optInt("bytes")?.takeIf { it > 0 },
            )
        }
    }
}
