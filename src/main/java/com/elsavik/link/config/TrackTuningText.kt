package com.elsavik.link.config

/**
 * Parse/compose the per-track tuning string: a comma/space/tab-separated mix of
 * thresholds and the `record=on|off` flag. The `record` token is always split
 * out here, never left in the thresholds portion.
 */
object TrackTuningText {
    const val DEFAULT = "default"

    private fun items(text: String?): List<String> {
        // Null, blank or "default" in any case yields no items, so every public function treats
        // them alike.
        val t = text?.trim()?.takeIf { it.isNotEmpty() && !it.equals(DEFAULT, ignoreCase = true) }
            ?: return emptyList()
        return t.split(',', ' ', '\t').map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun isRecord(item: String) =
        item.substringBefore('=').trim().equals("record", ignoreCase = true)

    /** True when the string contains a `record=on` token. */
    fun record(text: String?): Boolean = items(text).any {
        isRecord(it) && it.substringAfter('=').trim().equals("on", ignoreCase = true)
    }

    /** The thresholds portion, with the `record=...` token stripped out. */
    fun thresholds(text: String?): String = items(text).filterNot(::isRecord).joinToString(",")

    /** Compose a clean string from a thresholds field and the record switch. */
    fun compose(thresholds: String?, on: Boolean): String {
        // Any record token in the thresholds field is dropped, so only the on switch decides the
        // flag.
        val t = items(thresholds).filterNot(::isRecord)
        val withRecord = t + if (on) listOf("record=on") else emptyList()
        // Nothing left falls back to "default"; compose("", false) gives "default".
        return if (withRecord.isEmpty()) DEFAULT else withRecord.joinToString(",")
    }
}
