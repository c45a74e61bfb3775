package com.elsavik.link.motion

import org.json.JSONObject

/**
 * Depth learned for one camera spot, parsed from JSON. "Places" are where a body
 * stood; "used" marks the ones whose model input size is known.
 */
data class LearnedDepth(
    val camera: String,
    val rotation: Int,
    val people: Int,
    val learnedTiles: Int,
    val updated: Long,
    val places: List<Place>,
    /**
     * Size of the photo the places were measured on; 0 when unknown.
     */
    val photoWidth: Int = 0,
    val photoHeight: Int = 0,
    /**
     * The learned lens: focal length + principal point, in normalized image
     * coordinates. Null when none was learned.
     */
    val lens: Lens? = null,
    /**
     * Every foot seen at this spot, normalized (x, y, drop). These carry no input
     * size, so none of them is `used`.
     */
    val seen: List<Place> = emptyList(),
) {
    /** Width / height of the photo, or 4:3 when its size is unknown. */
    val aspect: Double
        get() = if (photoWidth > 0 && photoHeight > 0) photoWidth.toDouble() / photoHeight else 4.0 / 3.0

    data class Place(
        val footX: Float,
        val footY: Float,
        val height: Float,
        val people: Int,
        /**
         * The model input size this place was measured at. Null = unknown.
         */
        val input: Int?,
    ) {
        /** True when the model input size is known. */
        val used: Boolean get() = input != null
    }

    /** A learned pinhole: focal + principal point, normalized (0–1, 0.5 = centre). */
    data class Lens(
        val focal: Double,
        val cx: Double,
        val cy: Double,
        /**
         * The learned up vector (three components). Null when none was learned.
         */
        val up: List<Double>? = null,
    )

    /** How generously to spend on one spot. */
    enum class Detail(val label: String) {
        LIGHT("light"),       // 320
        STANDARD("standard"), // 640
        DETAILED("detailed"), // above 640, or unknown
    }

    companion object {
        /**
         * The detail level for a model input size; `null` is DETAILED.
         */
        fun detail(input: Int?): Detail =
            when {
                input == null -> Detail.DETAILED
                // Bounds are inclusive: 320 is LIGHT, 321 to 640 is STANDARD, e.g. 416. Zero or
                // negative sizes also land in LIGHT.
                input <= 320 -> Detail.LIGHT
                input <= 640 -> Detail.STANDARD
                else -> Detail.DETAILED
            }

        /**
         * Parse the learned depth entries, keyed "camera|rotation". Entries that
         * fail to parse are skipped.
         */
        fun parse(depth: JSONObject?): List<LearnedDepth> {
            if (depth == null) return emptyList()
            return depth.keys().asSequence().mapNotNull { key ->
                runCatching {
                    val v = depth.getJSONObject(key)
                    // A key without '|', or with a non-numeric rotation, gives rotation 0; parts
                    // after the second are ignored.
                    val parts = key.split('|')
                    // A missing "tiles" array, or any tile lacking footX, footY or height, throws
                    // inside runCatching and drops the whole entry, not just that tile.
                    val tiles = v.getJSONArray("tiles")
                    // Without "photo", both sizes are 0, so aspect falls back to 4:3.
                    val photo = v.optJSONArray("photo")
                    // A camera without a positive focal gives no lens at all, even when principal
                    // or up is present.
                    val camJson = v.optJSONObject("camera")?.takeIf { it.optDouble("focal", 0.0) > 0 }
                    LearnedDepth(
                        camera = parts[0],
                        rotation = parts.getOrNull(1)?.toIntOrNull() ?: 0,
                        people = v.optInt("people"),
                        learnedTiles = v.optInt("learnedTiles"),
                        updated = v.optLong("updated"),
                        photoWidth = photo?.optInt(0) ?: 0,
                        photoHeight = photo?.optInt(1) ?: 0,
                        lens = camJson?.let { c ->
                            val pp = c.optJSONArray("principal")
                            // An up array of any length but 3 is ignored, leaving up null; a
                            // non-numeric component throws and drops the whole entry.
                            val up = c.optJSONArray("up")?.takeIf { it.length() == 3 }
                                ?.let { a -> List(3) { a.getDouble(it) } }
                            // Each missing principal-point component defaults to the centre, 0.5.
                            Lens(
                                c.getDouble("focal"),
                                pp?.optDouble(0, 0.5) ?: 0.5,
                                pp?.optDouble(1, 0.5) ?: 0.5,
                                up,
                            )
                        },
                        places = (0 until tiles.length()).map { i ->
                            val t = tiles.getJSONObject(i)
                            // A present but non-integer "input", including JSON null, throws and
                            // drops the entry.
                            Place(
                                t.getDouble("footX").toFloat(),
                                t.getDouble("footY").toFloat(),
                                t.getDouble("height").toFloat(),
                                t.optInt("people"),
                                if (t.has("input")) t.getInt("input") else null,
                            )
                        },
                        seen = v.optJSONArray("seen")?.let { sa ->
                            (0 until sa.length()).mapNotNull { i ->
                                val t = sa.optJSONArray(i) ?: return@mapNotNull null
                                // Seen feet each count as one person and have no input, so they
                                // are never used. Items that are not arrays are skipped, but an
                                // array shorter than three throws and drops the entry.
                                Place(
                                    t.getDouble(0).toFloat(),
                                    t.getDouble(1).toFloat(),
                                    t.getDouble(2).toFloat(),
                                    1,
                                    null,
                                )
                            }
                        } ?: emptyList(),
                    )
                }.getOrNull()
            }.toList()
        }

        /**
         * The learned depth for this camera (and rotation, when given) — the one
         * with the most people wins.
         */
        fun forCamera(all: List<LearnedDepth>, camera: String, rotation: Int?): LearnedDepth? =
            all.filter { it.camera == camera && (rotation == null || it.rotation == rotation) }
                .maxByOrNull { it.people }
    }
}
