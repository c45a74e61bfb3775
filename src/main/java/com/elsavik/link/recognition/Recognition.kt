/*
 * Holds one trigger's recognition result and moves it between three forms: fromBox builds it from
 * the Box's result block, toJson and fromJson write and read the cached form, and the caption,
 * short and movement getters turn it into display text. fromBox maps class names through
 * BOX_CLASSES and drops objects it cannot place. It then picks a Verdict from the block's reason
 * and fills tracks, depth and movement through tracksOf, depthOf and Movement.fromBox. Getters
 * recompute from stored fields on every read; scene, for example, parses sceneJson anew each time.
 * caption combines blur counts, readPhrase, verdictCaption and movementTag, and movementLabel
 * decides whether movement is already in the text.
 */
package com.elsavik.link.recognition

import com.elsavik.link.motion.BoxScene
import com.elsavik.link.motion.SceneMarks
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * One trigger's recognition result: the verdict, what was found, the exposure,
 * the timings and the tracking data the Box reported.
 */
data class Recognition(

    val hash: String,
    val verdict: Verdict,
    val found: List<Found>,
    val imageWidth: Int,
    val imageHeight: Int,
    val ev100: Double?,
    val minConfidence: Float,
    val coverage: Double,
    val timings: String,
    val model: String,

    /** Time received, epoch millis; 0 when a cached entry has none. */
    val at: Long = System.currentTimeMillis(),

    val source: String = "phone",
    val transmit: Boolean? = null,
    val reason: String? = null,

    /** Heads the Box blurred. */
    val blurred: Int = 0,

    /** Plates the Box blurred. */
    val blurredPlates: Int = 0,

    /** Plate texts the Box read. */
    val plates: List<String> = emptyList(),

    val depth: Depth? = null,

    /** Every object of interest the Box tracked across the trigger's frames. */
    val tracks: List<Track> = emptyList(),

    /** Scene block as received from the Box, as raw JSON; null when there is none. */
    val sceneJson: String? = null,

    /** Movement summary reported by the Box. */
    val movement: Movement? = null
) {
    /** Parsed scene, or null when absent or unreadable. */
    val scene: BoxScene?
        get() = sceneJson
            ?.let { raw -> runCatching { org.json.JSONObject(raw) }.getOrNull() }
            ?.let { BoxScene.parse(it) }

    /** Nothing was detected and the Box reported that nothing moved. */
    val stillScene: Boolean
        get() = verdict == Verdict.NOTHING && movement?.verdict == "still"

    /**
     * Nothing was detected and the Box reported the movement as "erratic"; together with
     * stillScene it feeds movementLabel.
     */
    val erratic: Boolean
        get() = verdict == Verdict.NOTHING && movement?.verdict == "erratic"

    /** The object that stands for the verdict. */
    val lead: Found?
        get() = TriggerVerdict.lead(verdict, found)

    /**
     * Gallery caption: the source, the verdict details or blur counts, read plates
     * and the movement tag.
     */
    val caption: String
        get() {
            // Singular or plural by count: 1 gives "1 face", 3 gives "3 faces"; zero gives null so
            // listOfNotNull leaves it out.
            val faces = if (blurred > 0) "$blurred face${if (blurred > 1) "s" else ""}" else null
            // Same rule as faces: 2 gives "2 plates", 0 gives null.
            val blurredPlateCount =
                if (blurredPlates > 0) "$blurredPlates plate${if (blurredPlates > 1) "s" else ""}" else null
            // Joins whichever counts exist and adds "blurred", e.g. "2 faces · 1 plate blurred";
            // with neither count it stays empty, and the body cases below test that emptiness.
            val heads = listOfNotNull(faces, blurredPlateCount).joinToString(" · ")
                .let { if (it.isEmpty()) it else "$it blurred" }
            // Empty when no plate text was read, so the body cases can test isNotEmpty.
            val read = readPhrase.orEmpty()
            // Only results whose source is "box" get the "Box AI · " prefix; cached phone results
            // get none.
            val label = source.takeIf { it == "box" }?.let { "Box AI · " }.orEmpty()

            // Read plates are shown only when nothing was blurred.
            val body = when {
                // A NOTHING verdict with read plates and no blur shows just the plates, e.g.
                // "Plate AB12"; any movementLabel is then dropped, since the suffix stays empty
                // whenever movementLabel is set.
                read.isNotEmpty() && heads.isEmpty() && verdict == Verdict.NOTHING -> read
                // Plates follow the verdict text, e.g. a PERSON lead at confidence 0.874 gives
                // "<label> · 87% · Plate AB12".
                read.isNotEmpty() && heads.isEmpty() -> "${verdictCaption} · $read"
                // No blur and no plates: the verdict text alone, which for NOTHING may be a
                // movement label.
                heads.isEmpty() -> verdictCaption
                // Blur counts replace the NOTHING verdict text rather than being joined to it.
                verdict == Verdict.NOTHING -> heads
                else -> "$heads · $verdictCaption"
            }
            // Read once into a local so the null test and the interpolation use the same value.
            val motionTag = movementTag
            // The movement tag is appended only when movementLabel is null, since a set
            // movementLabel already puts the movement into verdictCaption or short; e.g. PERSON
            // with movement "nothingSelected" ends in " · nothing chosen followed".
            val suffix = if (motionTag == null || movementLabel != null) "" else " · $motionTag"
            return label + body + suffix
        }

    /** Highest speed among selected tracks that moved. */
    val fastest: Double?
        get() = tracks.filter { it.moved && it.selected }.mapNotNull { it.speed }.maxOrNull()

    /**
     * Maps the Box's movement verdict to a tag; a missing movement or an unlisted verdict yields
     * null, and "moved" adds the speed label of fastest when a selected moving track has a speed.
     */
    val movementTag: String?
        get() = when (movement?.verdict) {
            "erratic" -> "erratic motion"
            "nothingSelected" -> "nothing chosen followed"
            "still" -> "did not move"
            "moved" -> "moved" + fastest?.let { " ${SceneMarks.speedLabel(it)}" }.orEmpty()
            else -> null
        }

    /**
     * Zero plates give null, one gives "Plate X", several give "Plates X, Y".
     */
    private val readPhrase: String?
        get() = when (plates.size) {
            0 -> null
            1 -> "Plate ${plates.single()}"
            else -> plates.joinToString(prefix = "Plates ", separator = ", ")
        }

    /**
     * Verdict text used by caption; percentages are confidence or coverage times 100, rounded.
     */
    private val verdictCaption: String
        get() = when (verdict) {
            // Low light carries a fixed note instead of detection details.
            Verdict.LOW_LIGHT -> "${verdict.label} · sent without analysis"
            // With a lead object, confidence 0.874 rounds to "87%"; without one only the label is
            // shown.
            Verdict.PERSON -> lead?.let { "${verdict.label} · ${(it.confidence * 100).roundToInt()}%" }
                ?: verdict.label
            // These verdicts also name the lead's object kind from its class number before the
            // percentage.
            Verdict.ANIMAL, Verdict.PARKED_VEHICLE, Verdict.VEHICLE ->
                lead?.let { "${verdict.label} · ${ObjectKind.name(it.cocoClass)} ${(it.confidence * 100).roundToInt()}%" }
                    ?: verdict.label
            // No percentage here: vehicles that left, added by fromBox, carry a fixed confidence
            // of 1.
            Verdict.VEHICLE_LEFT ->
                lead?.let { "${verdict.label} · ${ObjectKind.name(it.cocoClass)}" } ?: verdict.label
            // Coverage is a fraction: 0.236 gives "24% of the zone".
            Verdict.GLOBAL_CHANGE -> "${verdict.label} · ${(coverage * 100).roundToInt()}% of the zone"
            else -> movementLabel ?: verdict.label
        }

    /**
     * A label only for NOTHING verdicts whose movement is "still", "erratic" or "moved"; every
     * other case gives null, which lets caption append movementTag instead.
     */
    private val movementLabel: String?
        get() = when {
            // stillScene and erratic already require a NOTHING verdict, so the three checks share
            // that condition.
            stillScene -> STILL_LABEL
            erratic -> ERRATIC_LABEL
            verdict == Verdict.NOTHING && movement?.verdict == "moved" -> MOVED_LABEL
            else -> null
        }

    /** Short label for the verdict. */
    val short: String
        get() = when {
            // Parked vehicle and global change get fixed short names ahead of any movement label.
            verdict == Verdict.PARKED_VEHICLE -> "Parked vehicle"
            verdict == Verdict.GLOBAL_CHANGE -> "Global change"
            // movementLabel is a getter, so it is evaluated again here after the null check; it
            // depends only on stored fields.
            movementLabel != null -> movementLabel!!
            else -> verdict.label
        }

    /**
     * Writes the cached form; nullable fields are written as JSONObject.NULL so their keys stay
     * present and fromJson's isNull checks and number() read them back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("v", CACHE_VERSION)
        .put("hash", hash)
        .put("verdict", verdict.name)
        .put("width", imageWidth)
        .put("height", imageHeight)
        .put("ev100", ev100 ?: JSONObject.NULL)
        .put("minConfidence", minConfidence.toDouble())
        .put("coverage", coverage)
        .put("timings", timings)
        .put("model", model)
        .put("at", at)
        .put("source", source)
        .put("transmit", transmit ?: JSONObject.NULL)
        .put("reason", reason ?: JSONObject.NULL)
        .put("blurred", blurred)
        .put("blurredPlates", blurredPlates)
        .put("plates", JSONArray(plates))
        .put("found", JSONArray(found.map {
            // Boxes are written as a four-number array in the order left, top, right, bottom;
            // fromJson's box() reads them back in that order.
            JSONObject()
                .put("kind", it.kind.name)
                .put("class", it.cocoClass)
                .put("confidence", it.confidence.toDouble())
                .put("parked", it.parked)
                .put("selected", it.selected)
                .put("box", JSONArray(listOf(it.box.left, it.box.top, it.box.right, it.box.bottom)))
                .put("distance", it.distance ?: JSONObject.NULL)
                .put("heightM", it.heightM ?: JSONObject.NULL)
        }))
        .put("scene", sceneJson ?: JSONObject.NULL)
        .put("tracks", JSONArray(tracks.map { track ->
            JSONObject()
                .put("kind", track.kind.name)
                .put("class", track.cocoClass)
                .put("selected", track.selected)
                .put("verdict", track.verdict)
                .put("end", track.end)
                .put("appeared", track.appeared)
                .put("speed", track.speed ?: JSONObject.NULL)
                .put("pathM", track.pathM ?: JSONObject.NULL)
                .put("onChange", track.onChange)
                .put("points", JSONArray(track.points.map {
                    // Each point keeps its time under "t" and its box in the same four-number
                    // order as found objects.
                    JSONObject()
                        .put("t", it.tMs)
                        .put("box", JSONArray(listOf(it.box.left, it.box.top, it.box.right, it.box.bottom)))
                }))
        }))
        .put("movement", movement?.toJson() ?: JSONObject.NULL)

    /**
     * Holds the cache version, the movement labels shared by the getters, and the parsers for the
     * cached and Box forms.
     */
    companion object {
        // Written under "v" in every cached entry.
        const val CACHE_VERSION = 5
        const val STILL_LABEL = "Nothing moved"
        const val ERRATIC_LABEL = "Erratic motion"
        const val MOVED_LABEL = "Moved"

        /** Reads back what [toJson] wrote. */
        fun fromJson(j: JSONObject): Recognition {
            // Reads the four box values by index; a shorter array throws, which fails the whole
            // fromJson call.
            fun box(a: JSONArray) = Box(a.getDouble(0), a.getDouble(1), a.getDouble(2), a.getDouble(3))
            // A missing "found" array reads as an empty list, but a present item missing kind,
            // class, confidence or box throws.
            val found = j.optJSONArray("found")?.let { items ->
                (0 until items.length()).map { i ->
                    val f = items.getJSONObject(i)
                    // Older entries without "selected" read as selected, and missing "parked"
                    // reads as false.
                    Found(
                        ObjectKind.valueOf(f.getString("kind")),
                        f.getInt("class"),
                        f.getDouble("confidence").toFloat(),
                        box(f.getJSONArray("box")),
                        parked = f.optBoolean("parked"),
                        selected = f.optBoolean("selected", true),
                        distance = number(f, "distance"),
                        heightM = number(f, "heightM")
                    )
                }
            }.orEmpty()
            // Required keys (hash, verdict, width, height, minConfidence, coverage, model) throw
            // when absent, and Verdict.valueOf throws on an unknown name; optional ones fall back,
            // e.g. a missing "at" becomes 0 and a missing "source" becomes "phone".
            return Recognition(
                hash = j.getString("hash"),
                verdict = Verdict.valueOf(j.getString("verdict")),
                found = found,
                imageWidth = j.getInt("width"),
                imageHeight = j.getInt("height"),
                ev100 = if (j.isNull("ev100")) null else j.getDouble("ev100"),
                minConfidence = j.getDouble("minConfidence").toFloat(),
                coverage = j.getDouble("coverage"),
                timings = j.optString("timings"),
                model = j.getString("model"),
                at = j.optLong("at"),
                source = j.optString("source", "phone"),
                transmit = if (j.isNull("transmit")) null else j.optBoolean("transmit"),
                reason = if (j.isNull("reason")) null else j.optString("reason"),
                blurred = j.optInt("blurred"),
                blurredPlates = j.optInt("blurredPlates"),
                plates = j.optJSONArray("plates")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty(),
                tracks = j.optJSONArray("tracks")?.let { items ->
                    (0 until items.length()).map { i ->
                        val item = items.getJSONObject(i)
                        // Unlike tracksOf, a cached track must have a "points" array or the read
                        // throws.
                        val points = item.getJSONArray("points")
                        // Missing "selected" and "onChange" default to true, matching the Box
                        // parser.
                        Track(
                            kind = ObjectKind.valueOf(item.getString("kind")),
                            cocoClass = item.getInt("class"),
                            selected = item.optBoolean("selected", true),
                            verdict = item.optString("verdict"),
                            end = item.optString("end"),
                            appeared = item.optBoolean("appeared"),
                            points = (0 until points.length()).map { p ->
                                val point = points.getJSONObject(p)
                                // Each cached point needs both "t" and a four-value box.
                                TrackPoint(point.getLong("t"), box(point.getJSONArray("box")))
                            },
                            speed = number(item, "speed"),
                            pathM = number(item, "pathM"),
                            onChange = item.optBoolean("onChange", true)
                        )
                    }
                }.orEmpty(),
                sceneJson = j.takeIf { !it.isNull("scene") }?.optString("scene")?.takeIf { it.isNotBlank() },
                movement = Movement.fromJson(j.optJSONObject("movement"))
            )
        }

        /** A present, non-null, numeric value under [key], or null. */
        private fun number(j: JSONObject, key: String) =
            j.takeIf { it.has(key) && !it.isNull(key) }?.optDouble(key)?.takeUnless { it.isNaN() }

        // Class names the Box reports, mapped to the class numbers stored in cocoClass; a name not
        // listed here drops its object or track.
        private val BOX_CLASSES = mapOf(
            "person" to 0, "bicycle" to 1, "car" to 2, "motorcycle" to 3, "bus" to 5, "truck" to 7,
            "bird" to 14, "cat" to 15, "dog" to 16, "horse" to 17, "sheep" to 18, "cow" to 19
        )

        /**
         * Builds a recognition from the Box's result block; null when the block cannot
         * be read. An unknown reason maps to [Verdict.NOTHING].
         */
        fun fromBox(
            hash: String,
            block: JSONObject,
            width: Int,
            height: Int
        ): Recognition? = runCatching {
            // runCatching covers the whole build, so a missing reason or a malformed box makes
            // fromBox return null instead of throwing.
            val reason = block.getString("reason")
            // Absent "objects" gives a range of zero, so the loop below runs no times.
            val objects = block.optJSONArray("objects")
            val found = (0 until (objects?.length() ?: 0)).mapNotNull { i ->
                val item = objects!!.getJSONObject(i)
                // Unknown class names are skipped rather than failing the block.
                val cls = BOX_CLASSES[item.getString("class")] ?: return@mapNotNull null
                // Classes with no ObjectKind are skipped as well.
                val kind = ObjectKind.of(cls) ?: return@mapNotNull null
                // Unlike tracksOf, a box shorter than four values throws here and fails the whole
                // block.
                val b = item.getJSONArray("box")
                // parked is true only when the object's "vehicle" field is "known"; heightM is the
                // second entry of "size", or null when absent or not numeric.
                Found(
                    kind = kind,
                    cocoClass = cls,
                    confidence = item.getDouble("confidence").toFloat(),
                    box = Box(b.getDouble(0), b.getDouble(1), b.getDouble(2), b.getDouble(3)),
                    parked = item.optString("vehicle") == "known",
                    selected = item.optBoolean("selected", true),
                    distance = number(item, "distance"),
                    heightM = item.optJSONArray("size")?.optDouble(1)?.takeUnless { it.isNaN() }
                )
            }
            // Vehicles that left are read separately and only shown under the condition below.
            val vehicles = block.optJSONArray("vehiclesLeft")?.let { items ->
                (0 until items.length()).mapNotNull { i ->
                    val vehicle = items.getJSONObject(i)
                    // Uses optString, so a missing class gives an empty name, which is not in the
                    // map and is skipped.
                    val cls = BOX_CLASSES[vehicle.optString("class")] ?: return@mapNotNull null
                    // A missing box here throws and fails the block.
                    val b = vehicle.getJSONArray("box")
                    // Always a vehicle kind with confidence 1 and not parked, whatever the class.
                    Found(
                        ObjectKind.VEHICLE,
                        cls,
                        1f,
                        Box(b.getDouble(0), b.getDouble(1), b.getDouble(2), b.getDouble(3)),
                        parked = false
                    )
                }
            }.orEmpty()

            // Maps the Box's reason to a verdict; "moved" and "noFilter" are decided from the
            // selected found objects only, and any unlisted reason gives NOTHING.
            val verdict = when (reason) {
                "person" -> Verdict.PERSON
                "animal" -> Verdict.ANIMAL
                "knownVehicle" -> Verdict.PARKED_VEHICLE
                "vehicleLeft" -> Verdict.VEHICLE_LEFT
                "newVehicle" -> Verdict.VEHICLE
                "globalChange" -> Verdict.GLOBAL_CHANGE
                "moved" -> TriggerVerdict.decide(
                    false,
                    found.filter(Found::selected)
                )
                "noFilter" -> TriggerVerdict.decide(
                    false,
                    found.filter(Found::selected)
                )
                "lowLight" -> Verdict.LOW_LIGHT
                "noProof" -> Verdict.NO_PROOF
                else -> Verdict.NOTHING
            }
            // When a vehicle left and no vehicle is among the found objects,
            // show the vehicles that left.
            val shown = if (verdict == Verdict.VEHICLE_LEFT && found.none { it.kind == ObjectKind.VEHICLE }) {
                // Found objects come first, then the vehicles that left, so the list keeps both.
                found + vehicles
            } else {
                // In every other case the vehicles that left are not shown.
                found
            }
            // ev100 becomes null when absent, since optDouble gives NaN; model joins an
            // accelerator with " · ", e.g. "m" and "npu" give "m · npu"; blur counts are array
            // lengths, and blank plate texts are skipped.
            Recognition(
                hash = hash,
                verdict = verdict,
                found = shown,
                imageWidth = width,
                imageHeight = height,
                ev100 = block.optDouble("ev100").takeUnless { it.isNaN() },
                minConfidence = block.optDouble("minConfidence", 0.0).toFloat(),
                coverage = block.optDouble("coverage", 0.0),
                timings = block.optJSONObject("timingsMs")?.toString().orEmpty(),
                model = block.optString("model", "box") + block.optString("accelerator")
                    .takeIf(String::isNotEmpty)?.let { " · $it" }.orEmpty(),
                depth = depthOf(block),
                source = "box",
                transmit = block.optBoolean("transmit", true),
                reason = reason,
                blurred = block.optJSONObject("blur")?.optJSONArray("heads")?.length() ?: 0,
                blurredPlates = block.optJSONObject("blur")?.optJSONArray("plates")?.length() ?: 0,
                plates = block.optJSONObject("plateReading")?.optJSONArray("plates")?.let { items ->
                    (0 until items.length()).mapNotNull { items.optJSONObject(it)?.optString("text")?.takeIf(String::isNotBlank) }
                }.orEmpty(),
                tracks = tracksOf(block),
                movement = Movement.fromBox(block.optJSONObject("track")),
                sceneJson = block.optJSONObject("scene")?.toString()
            )
        }.getOrNull()

        /** Reads every track from the frame block: missing data means no moving objects. */
        internal fun tracksOf(block: JSONObject): List<Track> {
            // No "track" block, or no "objects" in it, gives no tracks.
            val objects = block.optJSONObject("track")?.optJSONArray("objects") ?: return emptyList()
            // Tolerant throughout: each unreadable object or point is skipped instead of failing
            // the block.
            return (0 until objects.length()).mapNotNull { i ->
                val o = objects.optJSONObject(i) ?: return@mapNotNull null
                // Same class mapping as found objects; unlisted names drop the track.
                val cls = BOX_CLASSES[o.optString("class")] ?: return@mapNotNull null
                // Classes without an ObjectKind drop the track too.
                val kind = ObjectKind.of(cls) ?: return@mapNotNull null
                // A track without a "points" array is skipped.
                val pts = o.optJSONArray("points") ?: return@mapNotNull null
                // Points without an object or a box are skipped; a missing "t" reads as 0.
                val points = (0 until pts.length()).mapNotNull { j ->
                    val p = pts.optJSONObject(j) ?: return@mapNotNull null
                    val b = p.optJSONArray("box") ?: return@mapNotNull null
                    // Boxes with fewer than four values are skipped, so the getDouble calls below
                    // cannot run past the end.
                    if (b.length() < 4) return@mapNotNull null
                    TrackPoint(p.optLong("t"), Box(b.getDouble(0), b.getDouble(1), b.getDouble(2), b.getDouble(3)))
                }
                // A track with no usable point is dropped, so every kept track has at least one
                // point.
                if (points.isEmpty()) return@mapNotNull null
                // The Box's "path" key is stored as pathM, the name the cache uses; "selected" and
                // "onChange" default to true.
                Track(
                    kind = kind,
                    cocoClass = cls,
                    selected = o.optBoolean("selected", true),
                    verdict = o.optString("verdict"),
                    end = o.optString("end"),
                    appeared = o.optBoolean("appeared"),
                    points = points,
                    speed = number(o, "speed"),
                    pathM = number(o, "path"),
                    onChange = o.optBoolean("onChange", true)
                )
            }
        }
    }
}

/**
 * Reads a [Depth] from its JSON block; `null` without a positive "input".
 * Non-positive optional counts read as `null`, a blank plan as "notLearned".
 */
fun depthOf(block: JSONObject): Depth? {
    // optInt gives 0 for a missing or non-numeric "input", which fails the positive test and
    // yields null.
    val input = block.optInt("input").takeIf { it > 0 } ?: return null
    // A missing "plan" is empty, so it also becomes "notLearned".
    val plan = block.optString("plan").ifBlank { "notLearned" }
    // Each optional count reads 0 when missing, so zero and absence both become null, e.g.
    // "window": 0 gives null.
    return Depth(
        plan,
        input,
        block.optInt("window").takeIf { it > 0 },
        block.optInt("expectedPx").takeIf { it > 0 },
        block.optInt("depthSamples").takeIf { it > 0 }
    )
}
