package com.elsavik.link.fleet

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.Locale
import org.json.JSONObject

/**
 * The capture event carried with a photo: its origin, camera type, capture time
 * and motion analytics.
 *
 * Sources:
 *  1. JPEG APP9 segments tagged `DVBEVENT`, holding the event JSON in numbered chunks.
 *  2. JPEG APP1 metadata with an `Event` element holding the base64-encoded event JSON.
 *  3. An origin value holding the event JSON, either verbatim or base64-encoded.
 */
data class PhotoEvent(
    /** Capture origin, e.g. motion, cron, sms, manual. */
    val source: String,
    /** The event's `camera_type`, or null if blank. */
    val camera: String?,
    /** The event's `datetime`, or null if blank. */
    val datetime: String?,
    /** The event's `data.motion` object, if any. */
    val motion: JSONObject?,
) {
    /** Human-readable capture type. */
    val label: String
        get() = when {
            // Motion data outranks the origin, so a cron capture with motion shows as "Detection".
            motion != null || source.equals("motion", true) -> "Detection"
            source.equals("cron", true) -> "Timelapse"
            source.lowercase() in setOf("sms", "local", "debug", "manual") -> "On demand"
            else -> "Origin: $source"
        }

    /**
     * Short description of a night-photo frame built from the `nightPhoto`
     * metadata, or null when it is absent or its role is unknown.
     *
     * A gain is shown only when it is a number of at least 1.05.
     */
    val nightLabel: String?
        get() {
            val np = motion?.optJSONObject("nightPhoto") ?: return null
            // With no `of` value, the frame count shown is 2.
            val n = np.optInt("of", 2)
            return when (np.optString("role")) {
                "trigger" -> "night 1/$n · trigger"
                "merged" -> {
                    val captures = np.optInt("framesMerged", 0)
                    // A gain of 1.04 is hidden; 1.5 shows as "×1.5".
                    val gain = np.optDouble("gain").takeUnless { it.isNaN() || it < 1.05 }
                    // For example, 3 frames and gain 1.5 give "night · 3 frames merged ×1.5". Zero
                    // frames gives "trigger frame".
                    val frames = if (captures == 0) "trigger frame"
                        else "$captures frame${if (captures > 1) "s" else ""} merged"
                    "night · $frames" + (if (gain != null) " ×%.1f".format(Locale.ENGLISH, gain) else "")
                }
                "composed" -> {
                    // Background and subject frame counts of a composed frame.
                    val gain = np.optDouble("gain").takeUnless { it.isNaN() || it < 1.05 }
                    val bg = np.optInt("backgroundFrames", 0)
                    val fg = np.optInt("subjectFrames", 0)
                    "night · background $bg · subject $fg" + (if (gain != null) " ×%.1f".format(Locale.ENGLISH, gain) else "")
                }
                "long" -> {
                    // Prefer the collected long exposure; otherwise fall back to
                    // "brightened", with the stack's time span when known.
                    val stack = np.optJSONObject("stack")
                    val applied = stack?.optDouble("longCollectedMs")?.takeUnless { it.isNaN() || it <= 0 }
                    val span = stack?.optDouble("spanMs")?.takeUnless { it.isNaN() || it <= 0 }
                    if (applied != null) {
                        "night 2/$n · long exposure ${formatSeconds(applied)}"
                    } else {
                        "night 2/$n · brightened" + (span?.let { " over ${formatSeconds(it)}" } ?: "")
                    }
                }
                else -> null // missing or unknown role
            }
        }

    /**
     * For example, 2500 ms formats as "2.5 s".
     */
    private fun formatSeconds(ms: Double): String = "%.1f s".format(Locale.ENGLISH, ms / 1000)

    /** Detection grid zones (0..11) to highlight on the photo, or empty. */
    val gridZones: List<Int>
        get() = motion?.optJSONArray("positiveGridZones")
            ?.let { arr ->
                (0 until arr.length()).mapNotNull { arr.optInt(it, -1).takeIf { z -> z in 0..11 } }
            }?.distinct() ?: emptyList()

    companion object {
        // The element may carry a namespace prefix. Its base64 content cannot contain '<'.
        private val EVENT_RE = Regex("""<(?:[A-Za-z0-9_]+:)?Event>([^<]+)</(?:[A-Za-z0-9_]+:)?Event>""")
        private val SIGNATURE = "DVBEVENT\u0000".toByteArray(Charsets.US_ASCII)

        /**
         * Read the event from a JPEG: the chunked JSON in `DVBEVENT`-tagged APP9
         * segments, or else the base64 event in the `Event` element of APP1
         * metadata. Returns null for photos without an event.
         */
        fun fromJpeg(bytes: ByteArray): PhotoEvent? {
            if (bytes.size < 4 || bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return null

            var expected = 0
            var encodedEvent: String? = null
            val chunks = sortedMapOf<Int, ByteArray>()
            var index = 2
            // Walk the marker segments up to the start of scan or end of image.
            while (index + 4 <= bytes.size && (bytes[index].toInt() and 0xFF) == 0xFF) {
                val marker = bytes[index + 1].toInt() and 0xFF
                if (marker == 0xD9 || marker == 0xDA) break
                // A 0xFF here is fill before the real marker, so it is skipped one byte at a time.
                if (marker == 0xFF) {
                    index += 1
                    continue
                }
                // These markers stand alone with no length field, so only their two bytes are
                // skipped.
                if (marker == 0x01 || marker in 0xD0..0xD8) {
                    index += 2
                    continue
                }
                val length = ((bytes[index + 2].toInt() and 0xFF) shl 8) or (bytes[index + 3].toInt() and 0xFF)
                // The length counts its own two bytes, so 2 is the smallest valid value. A length
                // running past the buffer ends the walk, keeping whatever was already found.
                if (length < 2 || index + 2 + length > bytes.size) break
                val dataOffset = index + 4
                val dataSize = length - 2
                // Only the first APP1 segment holding an `Event` element is used.
                if (marker == 0xE1 && encodedEvent == null) {
                    val metadata = String(bytes, dataOffset, dataSize, Charsets.UTF_8)
                    encodedEvent = EVENT_RE.find(metadata)?.groupValues?.get(1)
                }
                // The segment must hold the signature plus the two header bytes, even if no JSON
                // follows.
                if (marker == 0xE9 && dataSize >= SIGNATURE.size + 2) {
                    val signatureMatches = SIGNATURE.indices.all { bytes[dataOffset + it] == SIGNATURE[it] }
                    if (signatureMatches) {
                        // After the signature: chunk number, then total chunk count.
                        expected = bytes[dataOffset + SIGNATURE.size + 1].toInt() and 0xFF
                        // A repeated chunk number keeps only the later segment's bytes.
                        chunks[bytes[dataOffset + SIGNATURE.size].toInt() and 0xFF] = bytes.copyOfRange(
                            dataOffset + SIGNATURE.size + 2,
                            dataOffset + dataSize,
                        )
                    }
                }
                index += 2 + length
            }
            // Chunk numbers must be exactly 1..expected with no gap or extra, or the APP1 event is
            // used instead. The sorted map keeps chunks in number order, e.g. 1, 2, 3 for a count
            // of 3.
            if (expected > 0 && chunks.keys.toList() == (1..expected).toList()) {
                val payload = ByteArrayOutputStream()
                chunks.values.forEach(payload::write)
                // If the joined chunks are not valid event JSON, the APP1 event is tried next.
                parseJson(payload.toString(Charsets.UTF_8.name()))?.let { return it }
            }
            return encodedEvent?.let { decode(it) }
        }

        private fun parseJson(text: String): PhotoEvent? {
            return runCatching {
                val root = JSONObject(text)
                // JSON without a `source` key is rejected. Any parse failure gives null.
                require(root.has("source"))
                PhotoEvent(
                    source = root.optString("source", "Unknown"),
                    camera = root.optString("camera_type").takeIf { it.isNotBlank() },
                    datetime = root.optString("datetime").takeIf { it.isNotBlank() },
                    motion = root.optJSONObject("data")?.optJSONObject("motion"),
                )
            }.getOrNull()
        }

        /** Parse an origin value: the event JSON object verbatim, or its base64 form. */
        fun fromOrigin(raw: String?): PhotoEvent? {
            if (raw.isNullOrBlank() || raw.length > 100_000) return null
            // Anything not starting with '{' is treated as base64.
            if (!raw.trimStart().startsWith("{")) return decode(raw)
            return runCatching {
                val root = JSONObject(raw)
                require(root.has("source"))
                PhotoEvent(
                    source = root.getString("source"),
                    camera = root.optString("camera_type").takeIf { it.isNotBlank() },
                    datetime = root.optString("datetime").takeIf { it.isNotBlank() },
                    motion = root.optJSONObject("data")?.optJSONObject("motion"),
                )
            }.getOrNull()
        }

        /** Decode a base64-encoded JSON event string. */
        fun decode(encoded: String): PhotoEvent? {
            val json = runCatching {
                String(Base64.getDecoder().decode(encoded.trim()), Charsets.UTF_8)
            }.getOrNull() ?: return null
            return parseJson(json)
        }
    }
}
