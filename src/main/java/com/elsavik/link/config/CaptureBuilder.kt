package com.elsavik.link.config

/**
 * Everything the capture screen can build, as plain state. This class turns the choices into the capture string
 * ([build]), and judges whether they make a workable capture ([validate]), in plain language.
 */
data class CaptureBuilder(
    /** "image", "burst" or "video". */
    val family: String = "image",
    /** A camera id, or "default". */
    val camera: String = "default",
    /** "default" or one of S, M, L, XL, F, X. */
    val size: String = "default",

    val expoMode: String = "auto",
    /** Exposure compensation in EV. Automatic exposure only. */
    val ev: Double? = null,
    /** The highest ISO the meter may climb to. Automatic exposure only. */
    val isoMax: Int? = null,
    /** Manual exposure only. */
    val iso: Int? = null,
    val shutter: String? = null,
    val whiteBalance: String = "auto",

    /** Burst only. */
    val count: Int? = null,
    /** `3s`, `1000ms`, `12`: the burst's time between shots. */
    val interval: String? = null,
    val spread: String? = null,
    /** Burst only; sent only when above zero. */
    val before: Int? = null,
    /** Video only, e.g. `45s`. */
    val duration: String? = null,
    val framerate: Int? = null,
    /** Video only, or "default". */
    val codec: String = "default",

    /** What the Box should do with the capture, e.g. `keep` or `send`. */
    val post: String = "send",
) {
    /** Video always ends with `keep`; the other families use [post]. */
    private val effectivePost: String get() = if (family == "video") "keep" else post
    /** Lists what keeps this from being a capture that will run, as readable messages. */
    fun validate(): List<String> {
        val problems = mutableListOf<String>()
        if (family == "burst") {
            // A count of zero or below is reported as missing, the same as null.
            if (count == null || count <= 0) problems.add("A burst needs a photo count.")
            if (interval.isNullOrBlank()) problems.add("A burst needs an interval (e.g. 2s).")
        }
        if (family == "video") {
            if (duration.isNullOrBlank()) problems.add("A video needs a duration (e.g. 45s).")
            if (framerate == null || framerate <= 0) problems.add("A video needs a framerate.")
        }
        if (expoMode == "manual") {
            if (shutter.isNullOrBlank() || iso == null)
                problems.add("Manual exposure needs both a shutter speed and an ISO value.")
        }
        // In manual mode build drops ev anyway, so this flags a value that would otherwise be
        // silently ignored.
        if (expoMode == "manual" && ev != null)
            problems.add("Exposure compensation only applies to an automatic exposure.")
        return problems
    }

    /** The capture command string. */
    fun build(): String {
        // A burst with count 5 and interval 2s builds "capture burst count 5 interval 2s send".
        val tokens = mutableListOf("capture", family)
        fun add(key: String, value: String) { tokens.add(key); tokens.add(value) }
        if (camera != "default") add("camera", camera)
        if (size != "default") add("size", size)
        if (family == "burst") {
            count?.let { add("count", "$it") }
            interval?.let { add("interval", it) }
            // "even" is never sent, so leaving spread null or setting "even" builds the same
            // string.
            spread?.takeIf { it != "even" }?.let { add("spread", it) }
            if (before != null && before > 0) add("before", "$before")
        }
        if (family == "video") {
            duration?.let { add("duration", it) }
            framerate?.let { add("framerate", "$it") }
            if (codec != "default") add("videoFormat", codec)
        }
        // A plain `auto` exposure with nothing else set is left out rather than spelled out as `expo auto`.
        val exposureSet = expoMode != "auto" || ev != null || isoMax != null || iso != null || shutter != null
        if (exposureSet) {
            add("expo", expoMode)
            if (expoMode == "manual") {
                shutter?.let { add("shutter", it) }
                iso?.let { add("iso", "$it") }
            } else {
                // Automatic exposure: the ISO ceiling and the compensation, with an explicit sign when positive.
                isoMax?.let { add("isoMax", "$it") }
                // 0.7 is sent as "+0.7" and -1.0 as "-1.0". Zero gets no sign, so it is sent as
                // "0.0".
                ev?.let { add("ev", (if (it > 0) "+$it" else "$it")) }
            }
        }
        if (whiteBalance != "auto") add("wb", whiteBalance)
        // The post action is always the last token.
        tokens.add(effectivePost)

        return tokens.joinToString(" ")
    }

    /** A short human description for the summary line, e.g. "12 MP · burst · send". */
    fun summary(): String {
        val parts = mutableListOf<String>()
        parts.add(if (size == "default") "default size" else sizeLabel(size))
        if (family != "image") parts.add(family)
        if (camera != "default") parts.add(camera)
        if (expoMode != "auto") parts.add(expoMode)
        if (whiteBalance != "auto") parts.add(whiteBalance)
        parts.add(effectivePost)
        return parts.joinToString(" · ")
    }

    companion object {
        /** The size labels, each with the code [size] takes. */
        val SIZES = listOf(
            "1.2 MP" to "S",
            "2.8 MP" to "M",
            "5 MP" to "L",
            "12 MP" to "XL",
            "24 MP" to "F",
            "Maximum" to "X",
        )

        /** A duration term as milliseconds: `500ms` and `30s` are each their own thing (milliseconds are not truncated to
         *  the second), and a bare number is read as seconds. */
        fun durationMs(term: String?): Int? = when {
            term == null -> null
            // Checked before the "s" case because "500ms" also ends in "s". "500ms" gives 500,
            // while "500.5ms" gives null.
            term.endsWith("ms") -> term.removeSuffix("ms").toIntOrNull()
            // "1.5s" gives 1500. A bare "12" gives 12000. Anything unparseable gives null.
            term.endsWith("s") -> term.removeSuffix("s").toDoubleOrNull()?.let { (it * 1000).toInt() }
            else -> term.toIntOrNull()?.times(1000)
        }

        /** Renders milliseconds as a duration term again, in whole seconds where possible. */
        fun durationTerm(ms: Int): String = if (ms % 1000 == 0) "${ms / 1000}s" else "${ms}ms"

        /**
         * Whole seconds only, so 1500 gives "1 s" and 999 gives "999 ms".
         */
        fun durationLabel(ms: Int): String = if (ms < 1000) "$ms ms" else "${ms / 1000} s"

        /**
         * Unknown codes come back unchanged. "X" reads "max" here but "Maximum" in SIZES.
         */
        fun sizeLabel(code: String): String = when (code) {
            "S" -> "1.2 MP"
            "M" -> "2.8 MP"
            "L" -> "5 MP"
            "XL" -> "12 MP"
            "F" -> "24 MP"
            "X" -> "max"
            else -> code
        }
    }
}
