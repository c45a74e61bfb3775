package com.elsavik.link.motion

import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parsing and writing of the box's motion zones document, kept outside the UI
 * and the connection.
 *
 * Coordinates are normalised to [0; 1] relative to the image. The written
 * document rounds them to 4 decimals; the dev-channel command uses
 * thousandths. The document also carries the camera, the rotation and the
 * photo's `geometry`.
 */
object ZoneDocument {

    const val MAX_POINTS = 32
    const val MAX_ZONES = 16

    /** Smallest shoelace sum a zone may have before it counts as having no area. */
    private const val MIN_AREA = 1e-5

    /** The command that blanks the zones. */
    const val CLEAR_COMMAND = "set zones none"

    /** A box document, parsed. */
    data class Existing(
        val revision: Int,
        val camera: String,
        val rotation: Int,
        val geometry: String,
        val zones: List<ZonePolygon>,
        val excluded: Int,
    )

    /**
     * The camera the box detects motion with, read from its motion capture
     * value: the token after `camera`. An unknown or missing value falls back
     * on "wide".
     */
    fun detectionCamera(motionCapture: String?): String {
        val tokens = motionCapture.orEmpty().trim().split(Regex("\\s+"))
        val index = tokens.indexOf("camera")
        val camera = tokens.getOrNull(index + 1)
        /**
         * When "camera" is absent, index is -1 and index + 1 would pick the first token. The index
         * check rejects that.
         */
        return if (camera != null && index >= 0 && camera in CAMERAS) camera else "wide"
    }

    /** The display name of a camera id. */
    fun cameraLabel(camera: String): String {
        return when (camera) {
            "wide" -> "wide-angle"
            else -> camera
        }
    }

    /**
     * The box's document in text, parsed. Null when absent, blank or
     * unreadable. `exclude` zones are only counted, never reinterpreted; an
     * unknown `when` reads as "all".
     */
    fun parse(text: String?): Existing? = runCatching {
        // runCatching is inline, so this return leaves parse itself. Any missing field or short
        // point array throws and voids the whole document, not just one zone.
        val root = JSONObject(text?.takeIf { it.isNotBlank() } ?: return null)
        val list = root.getJSONArray("zones")
        var excluded = 0
        val zones = ArrayList<ZonePolygon>()
        for (i in 0 until list.length()) {
            val zone = list.getJSONObject(i)
            // Exclude zones are counted before their points are read, so they need no readable
            // points.
            if (zone.optString("kind") == "exclude") {
                // Out of scope: carried as a count, never reinterpreted.
                excluded++
                continue
            }
            val points = zone.getJSONArray("points")
            zones.add(
                ZonePolygon(
                    id = zone.getString("id"),
                    points = MutableList(points.length()) { index ->
                        val point = points.getJSONArray(index)
                        // Values are kept as read here. Clamping happens only when writing, in
                        // round4 and thousandth.
                        ZonePoint(point.getDouble(0).toFloat(), point.getDouble(1).toFloat())
                    },
                    watch = zone.optString("when").takeIf { value ->
                        ZonePolygon.WATCHED.any { it.second == value }
                    } ?: "all",
                    // Blank or absent means unnamed.
                    name = zone.optString("name").ifBlank { null },
                ),
            )
        }
        Existing(
            revision = root.optInt("revision", 0),
            camera = root.optString("camera"),
            rotation = root.optInt("rotation", 0),
            geometry = root.optString("geometry"),
            zones = zones,
            excluded = excluded,
        )
    }.getOrNull()

    /**
     * Reasons to refuse a drawing, at most one per drawn zone. Zones without
     * points are ignored.
     */
    fun problems(zones: List<ZonePolygon>): List<String> {
        val drawn = zones.filter { it.points.isNotEmpty() }
        if (drawn.isEmpty()) return listOf("No zone drawn.")
        // Over the cap, only one message is given, with none per zone.
        if (drawn.size > MAX_ZONES) return listOf("$MAX_ZONES zones at most.")
        return drawn.mapIndexedNotNull { index, zone ->
            val who = if (drawn.size == 1) "The outline" else "Zone ${index + 1}"
            val size = zone.points.size
            // The first failing check wins. selfIntersects only runs on 3 to 32 distinct-neighbour
            // vertices, which caps its pair loop.
            when {
                zone.points.size < 3 -> "$who needs at least three vertices."
                zone.points.size > MAX_POINTS -> "$who has more than $MAX_POINTS vertices."
                // The modulo also compares the last vertex with the first. With three vertices it
                // checks pairs 0-1, 1-2 and 2-0.
                zone.points.indices.any { zone.points[it] == zone.points[(it + 1) % size] } ->
                    "$who has two vertices on top of each other."
                // The sum is twice the area, so the threshold is an area of 5e-6. The triangle
                // (0,0), (0.01,0), (0,0.001) sums to exactly 1e-5 and passes.
                area(zone.points) < MIN_AREA -> "$who has no area."
                selfIntersects(zone.points) -> "$who crosses itself."
                else -> null
            }
        }
    }

    /**
     * The write document, ready to send: camera, rotation, version, a
     * revision one above [previousRevision], and the drawn zones with their
     * coordinates rounded to 4 decimals. An unnamed zone is named "Zone N" by
     * its position. Throws [IllegalArgumentException] on a refused drawing or
     * an unknown camera or rotation.
     */
    fun build(camera: String, rotation: Int, previousRevision: Int, zones: List<ZonePolygon>): JSONObject {
        problems(zones).firstOrNull()?.let { throw IllegalArgumentException(it) }
        require(camera in CAMERAS) { "Unknown camera: $camera" }
        require(rotation in setOf(0, 90, 180, 270)) { "Unknown rotation: $rotation" }
        return JSONObject()
            .put("camera", camera)
            .put("rotation", rotation)
            .put("version", 1)
            .put("revision", previousRevision + 1)
            .put(
                "zones",
                JSONArray(
                    zones.filter { it.points.isNotEmpty() }.mapIndexed { index, zone ->
                        JSONObject()
                            .put("id", zone.id)
                            .put("name", zone.name ?: "Zone ${index + 1}")
                            .put("kind", "include")
                            .put("when", zone.watch)
                            .put(
                                "points",
                                JSONArray(zone.points.map { JSONArray(listOf(round4(it.x), round4(it.y))) }),
                            )
                    },
                ),
            )
    }

    /**
     * The command the box accepts: `set zones <camera> [watch] x,y x,y ... / ...`,
     * coordinates in thousandths. Throws [IllegalArgumentException] on a
     * refused drawing or an unknown camera.
     */
    fun command(camera: String, zones: List<ZonePolygon>): String {
        problems(zones).firstOrNull()?.let { throw IllegalArgumentException(it) }
        require(camera in CAMERAS) { "Unknown camera: $camera" }
        val drawn = zones.filter { it.points.isNotEmpty() }
        return "set zones $camera " + drawn.joinToString(" / ") { zone ->
            // The watch leads the zone; a zone watched by all goes bare.
            val watched = if (zone.watch == "all") "" else "${zone.watch} "
            watched + zone.points.joinToString(" ") {
                "${thousandth(it.x)},${thousandth(it.y)}"
            }
        }
    }

    /**
     * The command for a document's zones as [command], or [CLEAR_COMMAND]
     * when it cannot be parsed.
     */
    fun commandFor(text: String?): String {
        // Only an unparsable document gets the clear command. A parsed one whose camera is missing
        // ("" from optString) or whose zones are all exclude still throws from command.
        val existing = parse(text) ?: return CLEAR_COMMAND
        return command(existing.camera, existing.zones)
    }

    /**
     * The document with one zone's watch changed. An unknown watch becomes
     * "all". The index counts only the zones shown (exclude ones skipped).
     */
    fun withWatch(raw: String?, index: Int, watch: String): String =
        withZone(raw, index) {
            it.put("when", if (ZonePolygon.WATCHED.any { item -> item.second == watch }) watch else "all")
        }

    /**
     * The document with one zone's name changed. Blank returns to the default
     * name ("Zone N"). The index counts only the zones shown (exclude ones
     * skipped).
     */
    fun withName(raw: String?, index: Int, name: String): String =
        withZone(raw, index) {
            val cleaned = name.trim()
            // N here counts zones that are not exclude.
            it.put("name", cleaned.ifBlank { "Zone ${index + 1}" })
        }

    /** A zone's name for display: its own name, else "Zone N" by position. */
    fun nameOf(zone: ZonePolygon, index: Int): String =
        zone.name?.takeIf { it.isNotBlank() } ?: "Zone ${index + 1}"

    /**
     * A zone edited within the document, by its index among the zones that
     * are not `exclude`. The rest of the document is left unchanged; an
     * unreadable document or a bad index returns the input as it is (empty
     * when null).
     */
    private fun withZone(raw: String?, index: Int, change: (JSONObject) -> Unit): String =
        runCatching {
            // A null document leaves the lambda early with "", so null comes back as an empty
            // string. An unparsable one, or an index outside the shown zones, lands in
            // getOrDefault and returns the input untouched.
            val root = JSONObject(raw ?: return@runCatching raw ?: "")
            val zones = root.getJSONArray("zones")
            val kept = (0 until zones.length())
                .map { zones.getJSONObject(it) }
                .filter { it.optString("kind") != "exclude" }
            // The objects in kept are the ones held inside root's array, so the change shows up in
            // root.toString() below.
            change(kept[index])
            root.toString()
        }.getOrDefault(raw ?: "")

    /**
     * The drawn substance of a document: watches and vertices in thousandths,
     * without the revision or the other fields.
     */
    private fun shape(json: String?): List<Pair<String, List<Pair<Int, Int>>>> =
        parse(json)?.zones.orEmpty().map { zone ->
            zone.watch to zone.points.map { thousandth(it.x) to thousandth(it.y) }
        }

    /** Do the two documents carry the same zones, to the thousandth? */
    fun sameZones(a: String, b: String): Boolean = shape(a) == shape(b)

    /**
     * Out-of-range values are clamped first: 1.2 gives 1000, -0.1 gives 0, and 0.12345 gives 123.
     */
    private fun thousandth(value: Float): Int = Math.round(value.coerceIn(0f, 1f) * 1000f)

    /** The camera ids accepted in a document or command. */
    private val CAMERAS = setOf("main", "wide", "front", "default", "back", "telephoto", "external")

    /**
     * A write refusal from the box, in plain words. Known causes are
     * rephrased; any other message comes back as it is, and a blank one gets
     * a generic text.
     */
    fun explain(message: String?): String {
        val text = message.orEmpty()
        return when {
            "Configuration changed" in text || "Zones changed" in text ->
                "The box settings changed in the meantime. They have been read again: try again."
            "Reference expired" in text || "Reference geometry" in text ||
                "Camera or rotation changed" in text ->
                "The box’s camera or rotation changed since the photo: refresh the settings and redraw."
            "too small" in text -> "Outline too small for the detector: make it bigger."
            "crosses itself" in text -> "The outline crosses itself."
            "no area" in text -> "The outline has no area."
            "Invalid motion_zones" in text -> "Outline refused by the box (format)."
            "not the detection camera" in text ->
                "The box detects with a different camera from the outline’s: refresh the settings and redraw."
            text.isBlank() -> "Save refused without explanation."
            else -> text
        }
    }

    /** Normalised coordinate, clamped and rounded to 4 decimals. */
    private fun round4(v: Float): Double =
        Math.round(v.coerceIn(0f, 1f) * 10_000.0) / 10_000.0

    /** Unsigned shoelace sum of the closed outline. */
    fun area(points: List<ZonePoint>): Double {
        var sum = 0.0
        for (i in points.indices) {
            val a = points[i]
            // The modulo closes the outline. The unit square (0,0), (1,0), (1,1), (0,1) gives
            // terms 0, 1, 1, 0, so the sum is 2.
            val b = points[(i + 1) % points.size]
            sum += a.x.toDouble() * b.y - b.x.toDouble() * a.y
        }
        return abs(sum)
    }

    /** Does the closed outline cross itself? O(n²). */
    fun selfIntersects(points: List<ZonePoint>): Boolean {
        val n = points.size
        for (i in 0 until n) {
            for (j in i + 1 until n) {
                // Edges that share a vertex always meet, so they are skipped. This includes the
                // pair of the first edge and the closing edge. For n = 4, only edge pairs (0,2)
                // and (1,3) are tested.
                if (j - i == 1 || (i == 0 && j == n - 1)) continue // adjacent edges meet at a vertex
                if (intersects(points[i], points[(i + 1) % n], points[j], points[(j + 1) % n])) return true
            }
        }
        return false
    }

    /** The point lies in the polygon (ray-casting). */
    fun contains(points: List<ZonePoint>, p: ZonePoint): Boolean {
        var inside = false
        // j starts at the last vertex, so the first edge tested is the closing one.
        var j = points.lastIndex
        for (i in points.indices) {
            val a = points[i]
            val b = points[j]
            // The half-open test skips horizontal edges, so b.y - a.y is never zero in the
            // division.
            if ((a.y > p.y) != (b.y > p.y) &&
                p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x
            ) inside = !inside
            j = i
        }
        return inside
    }

    private fun cross(o: ZonePoint, a: ZonePoint, b: ZonePoint): Double =
        (a.x - o.x).toDouble() * (b.y - o.y) - (a.y - o.y).toDouble() * (b.x - o.x)

    private fun intersects(a: ZonePoint, b: ZonePoint, c: ZonePoint, d: ZonePoint): Boolean {
        val d1 = cross(c, d, a)
        val d2 = cross(c, d, b)
        val d3 = cross(a, b, c)
        val d4 = cross(a, b, d)
        // The crossing must be strict on both segments. A zero cross product counts with the
        // negative side, so an endpoint lying on the other line may or may not count depending on
        // which end it is.
        return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0))
    }
}
