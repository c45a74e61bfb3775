package com.elsavik.link.motion

import java.util.Random
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Builds a 3D scene from the people found in a photo.
 *
 * People stand on the floor and a standing person is about [PERSON_M] tall,
 * so their feet and heads in the picture fix the camera's pitch, roll and
 * height above the floor. From that pose the floor is laid out as a mesh,
 * with grid lines, zone outlines, figures for the people and panels for
 * marked objects, all in GL coordinates.
 */
object SceneModel {

    /** Assumed height of a standing person, in metres. */
    const val PERSON_M = 1.7

    /** Marks farther than this horizontal distance, in metres, are not placed. */
    private const val MAX_DISTANCE = 300.0

    /** Lens used when the map carries none. */
    val DEFAULT_LENS = LearnedDepth.Lens(0.6977, 0.5, 0.5)

    /** With at least this many seen places, the pose is fitted to them instead of all places. */
    const val SEEN_MIN = 12

    /** Fewer people than this and no pose is fitted. */
    const val MIN_PEOPLE = 5

    private const val LEVEL_BAND = 0.06

    /** Relative height error a place may have and still agree with a level. */
    private const val LINE_TOLERANCE = 0.15

    /**
     * How the camera stands relative to the floor.
     *
     * [agreeing] is the share of all people that supported the fit.
     */
    data class Pose(
        val pitch: Double,      // radians
        val roll: Double,       // radians
        val ground: Double,     // floor elevation along up, relative to the camera (negative)
        val agreeing: Double,
    ) {
        /** The room's up in camera coordinates, from pitch and roll. */
        val up: DoubleArray get() = SceneModel.up(pitch, roll)
        /** The camera's height above the floor. */
        val height: Double get() = -ground
    }

    /** The room's up in camera coordinates (y down), normalised. */
    fun up(pitch: Double, roll: Double): DoubleArray {
        // At zero pitch and roll this is (0, -1, 0), since camera y points down. The vector
        // already has unit length, so normalising only absorbs rounding.
        val v = doubleArrayOf(sin(roll) * cos(pitch), -cos(roll) * cos(pitch), -sin(pitch))
        val n = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        return doubleArrayOf(v[0] / n, v[1] / n, v[2] / n)
    }

    /** Direction of a picture point from the camera, with z = 1. */
    fun ray(x: Double, y: Double, aspect: Double, lens: LearnedDepth.Lens): DoubleArray {
        val px = (x - lens.cx) / lens.focal
        // Dividing by aspect puts y offsets in the same units as x before the focal scaling. With
        // the default lens, x = 1 gives px ≈ 0.717.
        val py = (y - lens.cy) / aspect / lens.focal
        return doubleArrayOf(px, py, 1.0)
    }

    private fun dot(a: DoubleArray, b: DoubleArray) = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

    /**
     * Where a person's feet are, given the foot point and the person's height
     * in the picture, assuming they are [PERSON_M] tall and stand along [up].
     * Null when the geometry is degenerate or the distance falls outside
     * 0.5 to 500.
     */
    fun feet(footX: Double, footY: Double, height: Double, aspect: Double, lens: LearnedDepth.Lens, up: DoubleArray): DoubleArray? {
        val ray = ray(footX, footY, aspect, lens)
        val cz = (footY - height - lens.cy) / aspect / lens.focal
        // Feet at depth d and the head PERSON_M along up from them must project to the head row
        // cz. Solving (d·ray[1] + H·up[1]) / (d + H·up[2]) = cz for d gives this line and the
        // next. Level camera, up (0, -1, 0): d = 1.7 / (ray[1] - cz), so a 0.1 gap between foot
        // and head slopes puts the feet 17 m deep.
        val slope = ray[1] - ray[2] * cz
        if (abs(slope) < 1e-9) return null
        val d = PERSON_M * (up[2] * cz - up[1]) / slope
        // d is depth along the optical axis, because the ray has z = 1.
        if (d !in 0.5..500.0) return null
        return doubleArrayOf(ray[0] * d, ray[1] * d, ray[2] * d)
    }

    /**
     * The picture height of a [PERSON_M] tall person standing where this
     * pixel's ray meets the floor [elevation] below the camera.
     */
    fun personHeight(x: Double, y: Double, elevation: Double, aspect: Double, lens: LearnedDepth.Lens, up: DoubleArray): Double? {
        val ray = ray(x, y, aspect, lens)
        // The ray must head down along up, and the floor must be below the camera. Otherwise the
        // ray never reaches the floor.
        if (dot(ray, up) >= -1e-6 || elevation >= 0) return null
        val d = elevation / dot(ray, up)
        val ey = d * ray[1] + PERSON_M * up[1]
        val ez = d * ray[2] + PERSON_M * up[2]
        // A head at or behind 0.1 m depth cannot be projected.
        if (ez <= 0.1) return null
        // Projection inverting ray(): the result is the foot row minus the head row, in fractions
        // of photo height.
        return y - (lens.cy + lens.focal * aspect * ey / ez)
    }

    /**
     * Fits pitch and roll to the people on the main level by searching for
     * the up under which their floor distances spread least, first in whole
     * degrees, then in tenths around the best.
     */
    fun fitPose(places: List<LearnedDepth.Place>, aspect: Double, lens: LearnedDepth.Lens, freeRoll: Boolean = true): Pose? {
        if (places.sumOf { it.people } < MIN_PEOPLE || places.size < 3) return null
        val pool = mainLevel(places)
        if (pool.sumOf { it.people } < MIN_PEOPLE) return null
        // The best fit so far is shared by both scans.
        var bestCost = Double.MAX_VALUE
        var best: Triple<Double, Double, Double>? = null
        fun scan(degrees: List<Double>, rolls: List<Double>) {
            for (pitch in degrees) for (roll in rolls) {
                val spread = fitPoseSpread(pool, aspect, lens, Math.toRadians(pitch), Math.toRadians(roll)) ?: continue
                if (spread.first < bestCost) {
                    bestCost = spread.first; best = Triple(pitch, roll, spread.second)
                }
            }
        }
        // Coarse scan: pitch 0..80° and roll -10..10° in whole degrees, 81 × 21 trials. Without
        // free roll, roll stays at zero.
        scan((0..80).map(Int::toDouble), if (freeRoll) (-10..10).map(Int::toDouble) else listOf(0.0))
        val coarse = best ?: return null
        // Fine scan: ±1° in tenths around the coarse best, so pitch may end slightly outside
        // 0..80°.
        scan((-10..10).map { coarse.first + it * 0.1 }, if (freeRoll) (-10..10).map { coarse.second + it * 0.1 } else listOf(0.0))
        // best cannot be null here: the coarse scan set it, and nothing clears it.
        val tenths = best!!
        return Pose(
            Math.toRadians(tenths.first), Math.toRadians(tenths.second),
            tenths.third, pool.sumOf { it.people } / places.sumOf { it.people }.toDouble(),
        )
    }

    /**
     * The people-weighted spread of the log floor distances at one (pitch, roll),
     * and the ground their mean suggests. Null when too few feet fall below the
     * camera.
     */
    private fun fitPoseSpread(places: List<LearnedDepth.Place>, aspect: Double, lens: LearnedDepth.Lens, pitch: Double, roll: Double): Pair<Double, Double>? {
        val up = up(pitch, roll)
        var sW = 0.0; var sG = 0.0; var sGG = 0.0; var n = 0
        for (place in places) {
            val feet = feet(place.footX.toDouble(), place.footY.toDouble(), place.height.toDouble(), aspect, lens, up) ?: continue
            val e = dot(feet, up)
            // Only feet clearly below the camera count.
            if (e >= -0.1) continue
            // Taking the log makes the spread relative, so a 10% disagreement counts the same at
            // any camera height. The right pose puts every person's feet on one floor, which gives
            // the least spread.
            val g = ln(-e)
            sW += place.people; sG += place.people * g; sGG += place.people * g * g; n++
        }
        // Counts places, not people: at least 3, and at least 80% of places must yield feet. With
        // 10 places, 8 are needed.
        if (n < maxOf(3, (places.size * 0.8).toInt())) return null
        val mean = sG / sW
        val spread = sqrt((sGG / sW - mean * mean).coerceAtLeast(0.0))
        // exp of the weighted mean log is the geometric mean height, negated to give a ground
        // below the camera.
        return spread to -exp(mean)
    }

    /**
     * The places on the photo's main level.
     *
     * Random triples of places each define a plane relating a place's height
     * to its foot position; the plane that the most people agree with wins,
     * and is then refitted to the places agreeing with it a few times.
     */
    fun mainLevel(places: List<LearnedDepth.Place>): List<LearnedDepth.Place> {
        // A fixed seed makes the same places always give the same level.
        val rng = Random(1)
        var best: List<LearnedDepth.Place> = emptyList()
        fun consider(plane: DoubleArray?) {
            plane ?: return
            val agreed = mainLevelAgreeing(places, plane)
            if (agreed.sumOf { it.people } > best.sumOf { it.people }) best = agreed
        }
        for (trial in 0 until 400) {
            // Indices are drawn with replacement, and triples without 3 distinct places are
            // skipped. nextInt(0) throws, so places must not be empty.
            consider(mainLevelSolve(List(3) { places[rng.nextInt(places.size)] }.distinct().takeIf { it.size >= 3 } ?: continue))
        }
        // Up to three refits. A refit replaces best whenever it keeps at least 3 places, even if
        // it holds fewer people.
        repeat(3) {
            if (best.size < 3) return@repeat
            val plane = mainLevelSolve(best) ?: return@repeat
            mainLevelAgreeing(places, plane).takeIf { it.size >= 3 }?.let { best = it }
        }
        return best
    }

    /** People-weighted least squares plane; null when degenerate or facing the wrong way. */
    private fun mainLevelSolve(set: List<LearnedDepth.Place>): DoubleArray? {
        val m = Array(3) { DoubleArray(3) }; val v = DoubleArray(3)
        for (q in set) {
            val row = doubleArrayOf(q.footY.toDouble(), 1.0, q.footX - 0.5)
            val w = q.people.toDouble()
            for (i in 0..2) {
                v[i] += w * row[i] * q.height
                for (k in 0..2) m[i][k] += w * row[i] * row[k]
            }
        }
        return solve3(m, v)?.takeIf { it[0] > 0 }
    }

    private fun mainLevelAgreeing(places: List<LearnedDepth.Place>, plane: DoubleArray) =
        places.filter {
            // The relative error must stay under LINE_TOLERANCE: predicted 0.11 against actual
            // 0.10 gives 0.1 and agrees. Places of zero height never agree, which avoids dividing
            // by zero.
            it.height > 0 && abs((plane[0] * it.footY + plane[1] + plane[2] * (it.footX - 0.5)) / it.height - 1) < LINE_TOLERANCE
        }

    private fun solve3Det(a: Array<DoubleArray>) =
        a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1]) -
            a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0]) +
            a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0])

    /** Cramer solve of a 3×3 system; null on a degenerate set. */
    private fun solve3(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val det = solve3Det(a)
        if (abs(det) < 1e-12) return null
        return DoubleArray(3) { col ->
            solve3Det(Array(3) { row -> DoubleArray(3) { c -> if (c == col) b[row] else a[row][c] } }) / det
        }
    }

    /**
     * The room's pose: from the lens's recorded up when it has one, otherwise
     * fitted to the seen places, or to all places with the roll held at zero.
     */
    fun pose(map: LearnedDepth, lens: LearnedDepth.Lens = map.lens ?: DEFAULT_LENS): Pose? {
        // The seen list is preferred once it holds SEEN_MIN places. The all-places fit holds roll
        // at zero.
        val people = if (map.seen.size >= SEEN_MIN) map.seen else map.places
        lens.up?.toDoubleArray()?.let { return poseFromUp(it, people, map.aspect, lens) }
        return if (map.seen.size >= SEEN_MIN) fitPose(map.seen, map.aspect, lens)
        else fitPose(map.places, map.aspect, lens, freeRoll = false)
    }

    /**
     * The pose for a known up: pitch and roll come from the up, the ground
     * from the people-weighted median of the densest cluster of log floor
     * distances.
     */
    fun poseFromUp(up: DoubleArray, people: List<LearnedDepth.Place>, aspect: Double, lens: LearnedDepth.Lens): Pose? {
        val n = sqrt(dot(up, up))
        // Up vectors shorter than 0.5 are rejected before normalising.
        if (n < 0.5) return null
        val d = doubleArrayOf(up[0] / n, up[1] / n, up[2] / n)
        // Inverts up(): z = -sin(pitch) and (x, -y) = cos(pitch)·(sin(roll), cos(roll)).
        val pitch = asin((-d[2]).coerceIn(-1.0, 1.0))
        val roll = atan2(d[0], -d[1])
        val source = buildList<Pair<Double, Int>> {
            for (place in people) {
                val feet = feet(place.footX.toDouble(), place.footY.toDouble(), place.height.toDouble(), aspect, lens, d) ?: continue
                val e = dot(feet, d)
                if (e < -0.1) add(ln(-e) to place.people)
            }
        }
        val points = source.sortedBy { it.first }
        if (points.sumOf { it.second } < MIN_PEOPLE) return null
        // The run within 0.12 of its first value that holds the most people.
        var best = -1; var start = 0; var end = 0; var weight = 0
        for (i in points.indices) {
            while (end < points.size && points[end].first <= points[i].first + 0.12) weight += points[end++].second
            if (weight > best) { best = weight; start = i }
            weight -= points[i].second
        }
        val run = points.drop(start).takeWhile { it.first <= points[start].first + 0.12 }
        // People-weighted median: the first point where the running weight reaches half the run.
        // Weights 1, 2, 1 give a half of 2 and pick the second point. The run always holds
        // points[start], so first finds a match.
        val halfWeight = run.sumOf { it.second } / 2.0
        var acc = 0.0
        val pick = run.first { (_, w) -> acc += w; acc >= halfWeight }
        return Pose(pitch, roll, ground = -exp(pick.first), agreeing = best.toDouble() / points.sumOf { it.second })
    }

    data class Ground(val x: Double, val y: Double, val elevation: Double, val distance: Double, val people: Int)

    /** Each place's feet on the floor: elevation along up and horizontal distance. */
    fun grounds(map: LearnedDepth, lens: LearnedDepth.Lens, pose: Pose): List<Ground> = map.places.mapNotNull { place ->
        val up = pose.up
        val at = feet(place.footX.toDouble(), place.footY.toDouble(), place.height.toDouble(), map.aspect, lens, up) ?: return@mapNotNull null
        Ground(place.footX.toDouble(), place.footY.toDouble(), dot(at, up), hypot(at[0], at[2]), place.people)
    }

    /**
     * The floor's elevation under one photo point: weighted over the ground
     * points within [reach], blending into the pose's ground as the nearest
     * one gets farther away.
     */
    fun elevationAt(x: Double, y: Double, grounds: List<Ground>, pose: Pose, aspect: Double, reach: Double = 0.15): Double {
        var weight = 0.0; var sum = 0.0
        for (p in grounds) {
            val d = hypot(p.x - x, (p.y - y) / aspect)
            if (d > reach) continue
            // Inverse-square weighting per person. The 0.0004 (0.02²) caps a point at distance
            // zero at 2500 per person.
            val w = p.people / (d * d + 0.0004)
            weight += w; sum += w * p.elevation
        }
        if (weight == 0.0) return pose.ground
        val d = grounds.minOf { hypot(it.x - x, (it.y - y) / aspect) }
        // The nearest point at distance 0 gives the local value, and at reach gives the pose
        // ground. At half reach the two are averaged equally.
        val t = (d / reach).coerceIn(0.0, 1.0)
        return t * pose.ground + (1 - t) * (sum / weight)
    }

    // ---- The photo's occupants ----------------------------------------

    /** Something standing in the photo, framed in fractions of the photo. */
    data class Mark(
        val kind: Kind,
        val left: Double, val top: Double, val right: Double, val bottom: Double,
        // Drawn fainter than other marks.
        val parked: Boolean = false,
    ) {
        enum class Kind { PERSON, VEHICLE, ANIMAL }
        /** Where it stands: the middle of its base. */
        val footX: Double get() = (left + right) / 2
        val footY: Double get() = bottom
    }

    /** One occupant placed in the room. */
    class Standing(
        val mark: Mark,
        /** Where its feet meet the floor, in camera coordinates. */
        val at: DoubleArray,
        /** Floor elevation under it along up: < 0 is below the camera. */
        val elevation: Double,
        /** Horizontal metres from the camera. */
        val distance: Double,
        val height: Double,
        val width: Double,
    )

    /** Places each mark that stands on the floor within reach. */
    fun standing(marks: List<Mark>, grounds: List<Ground>, pose: Pose, aspect: Double, lens: LearnedDepth.Lens): List<Standing> =
        marks.mapNotNull { stand(it, grounds, pose, aspect, lens) }

    /**
     * Where a mark stands and how big it is, scaled by the picture height a
     * person would have at the same spot.
     */
    fun stand(mark: Mark, grounds: List<Ground>, pose: Pose, aspect: Double, lens: LearnedDepth.Lens): Standing? {
        val up = pose.up
        val floorBelow = elevationAt(mark.footX, mark.footY, grounds, pose, aspect)
        if (floorBelow >= 0) return null
        val foot = ray(mark.footX, mark.footY, aspect, lens)
        if (dot(foot, up) >= -1e-6) return null
        val r = floorBelow / dot(foot, up)
        val feet = doubleArrayOf(r * foot[0], r * foot[1], r * foot[2])
        // Pythagoras: up is unit and dot(feet, up) equals floorBelow, so this removes the vertical
        // part.
        val horizontal = sqrt((dot(feet, feet) - floorBelow * floorBelow).coerceAtLeast(0.0))
        if (horizontal > MAX_DISTANCE) return null
        val height = personHeight(mark.footX, mark.footY, floorBelow, aspect, lens, up)
            ?.takeIf { it > 1e-6 } ?: return null
        // A mark twice the photo height of a person at that spot is 3.4 m tall.
        val heightM = (mark.bottom - mark.top) * PERSON_M / height
        // Multiplying by aspect puts the width in the same units as the picture height.
        val widthM = (mark.right - mark.left) * PERSON_M * aspect / height
        return Standing(mark, feet, floorBelow, horizontal, heightM, widthM)
    }

    // ---- Scene geometry -----------------------------------------------

    fun build(map: LearnedDepth, zones: List<List<Pair<Double, Double>>> = emptyList(), marks: List<Mark> = emptyList(), cols: Int = 64, rows: Int = 48): Scene? {
        val lens = map.lens ?: DEFAULT_LENS
        val pose = pose(map, lens) ?: return null
        return build(lens, map.aspect, pose, grounds(map, lens, pose), zones, marks, cols, rows)
    }

    fun build(scene: BoxScene, zones: List<List<Pair<Double, Double>>> = emptyList(), marks: List<Mark> = emptyList(), cols: Int = 64, rows: Int = 48): Scene =
        build(scene.lens, scene.aspect, scene.pose, scene.grounds, zones, marks, cols, rows)

    fun build(lens: LearnedDepth.Lens, aspect: Double, pose: Pose, grounds: List<Ground>, zones: List<List<Pair<Double, Double>>>, marks: List<Mark>, cols: Int, rows: Int): Scene {
        val up = pose.up
        // Far enough to reach the farthest ground point, with a margin.
        val far = 1.3 * (grounds.maxOfOrNull { it.distance } ?: 30.0).coerceIn(15.0, 200.0)

        // GL axes: X along photo-right kept level, Y up, Z completing the frame.
        val eastR = normalise(doubleArrayOf(1 - up[0] * up[0], -up[0] * up[1], -up[0] * up[2]))
        val south = cross(eastR, up)

        // Where the ray through a photo point meets the floor, capped at [far].
        fun point(u: Double, v: Double): DoubleArray {
            val direction = ray(u, v, aspect, lens)
            val cosine = dot(direction, up)
            val distance = sqrt(dot(direction, direction))
            // Rays that never reach the floor are pushed out to far. toFloor is on the z = 1 ray
            // scale, and multiplying by the ray length turns it into metres.
            val toFloor = if (cosine < -1e-6) elevationAt(u, v, grounds, pose, aspect) / cosine else Double.MAX_VALUE
            val d = (toFloor * distance).coerceAtMost(far)
            return buildWorld(eastR, up, south, doubleArrayOf(direction[0] / distance * d, direction[1] / distance * d, direction[2] / distance * d))
        }

        // A photo-aligned grid: position then texture coordinates per vertex.
        val gridVerts = (0..rows).flatMap { j -> (0..cols).flatMap { i ->
            val u = i.toDouble() / cols
            val v = j.toDouble() / rows
            val b = point(u, v)
            listOf(b[0].toFloat(), b[1].toFloat(), b[2].toFloat(), u.toFloat(), v.toFloat())
        }}.toFloatArray()
        val gridIdx = ShortArray(cols * rows * 6)
        var k = 0
        for (j in 0 until rows) for (i in 0 until cols) {
            // Indices are 16-bit shorts. With the default grid there are 65 × 49 = 3185 vertices.
            val a = (j * (cols + 1) + i).toShort()
            val r = (j * (cols + 1) + i + 1).toShort()
            val below = ((j + 1) * (cols + 1) + i).toShort()
            val br = (below + 1).toShort()
            // Two triangles per cell, both with the same winding.
            gridIdx[k++] = a; gridIdx[k++] = below; gridIdx[k++] = r
            gridIdx[k++] = r; gridIdx[k++] = below; gridIdx[k++] = br
        }

        // Grid lines, zone outlines and mark outlines.
        val lines = mutableListOf<Float>()
        // GL y is the elevation along up, so the grid lies at the pose's ground.
        val floor = pose.ground
        val feet = grounds.map { g -> buildWorld(eastR, up, south, feetOf(g, aspect, lens, up)) }
        val feetX = feet.map { it[0] }; val feetZ = feet.map { it[2] }
        if (feet.isNotEmpty()) {
            // Five-metre floor grid around the people's feet.
            val step = 5.0
            // Bounds are snapped to 5 m multiples, at least one step beyond the feet. A minimum of
            // 3.2 gives -5.
            val x0 = kotlin.math.floor((feetX.min() - step) / step) * step
            val x1 = kotlin.math.ceil((feetX.max() + step) / step) * step
            val z0 = kotlin.math.floor((feetZ.min() - step) / step) * step
            val z1 = kotlin.math.ceil((feetZ.max() + step) / step) * step
            var x = x0
            while (x <= x1) { buildLine(lines, doubleArrayOf(x, floor, z0), doubleArrayOf(x, floor, z1), GRID); x += step }
            var z = z0
            while (z <= z1) { buildLine(lines, doubleArrayOf(x0, floor, z), doubleArrayOf(x1, floor, z), GRID); z += step }
        }

        for (ring in zones) for (n in ring.indices) {
            val (u2, v2) = ring[n]
            // The modulo closes the ring back to its first vertex.
            val (u3, v3) = ring[(n + 1) % ring.size]
            // Each edge is split into 12 pieces, so the outline follows the floor's varying
            // elevation.
            val seg = 12
            for (t in 0 until seg) buildLine(lines,
                point(u2 + (t.toDouble() / seg) * (u3 - u2), v2 + (t.toDouble() / seg) * (v3 - v2)),
                point(u2 + ((t + 1.0) / seg) * (u3 - u2), v2 + ((t + 1.0) / seg) * (v3 - v2)), ZONE)
        }

        val occupants = standing(marks, grounds, pose, aspect, lens)
        val objects = mutableListOf<Float>()
        val labels = mutableListOf<Label>()
        for (o in occupants) {
            val colour = when (o.mark.kind) {
                Mark.Kind.PERSON -> MARK_PERSON
                Mark.Kind.VEHICLE -> MARK_VEHICLE
                Mark.Kind.ANIMAL -> MARK_ANIMAL
            }.let { if (o.mark.parked) floatArrayOf(it[0], it[1], it[2], it[3] * 0.55f) else it }
            val centre = buildWorld(eastR, up, south, o.at)
            val separation = (o.width / 2).coerceIn(0.15, 6.0)
            val rise = o.height.coerceIn(0.3, 8.0)
            val corners = buildCorners(centre, separation, rise)
            // Corners 2 and 3 are the top edge, so the label sits at its middle.
            labels.add(Label(((corners[2][0] + corners[3][0]) / 2).toFloat(),
                (corners[2][1]).toFloat(), ((corners[2][2] + corners[3][2]) / 2).toFloat(),
                SceneMarks.distanceLabel(o.distance), o.mark))
            // The fill uses 35% of the outline's alpha.
            buildPanel(objects, corners, floatArrayOf(colour[0], colour[1], colour[2], colour[3] * 0.35f))
            for (i in 0 until 4) buildLine(lines, corners[i], corners[(i + 1) % 4], colour)
        }

        // One figure per ground point, faded when marks are shown.
        val figures = mutableListOf<Float>()
        val fade = if (occupants.isEmpty()) 1.0f else 0.4f
        for ((g, foot) in grounds.zip(feet)) {
            var faceColor = if (g.people >= 3) FIGURE else FIGURE_FEW
            if (fade != 1.0f) faceColor = floatArrayOf(faceColor[0], faceColor[1], faceColor[2], faceColor[3] * fade)
            // Each figure is 0.5 m wide and PERSON_M tall.
            buildPanel(figures, buildCorners(foot, 0.25, PERSON_M), faceColor)
        }
        // The view centres on the mean foot position, or 20 m straight ahead when there are no
        // grounds.
        val look = if (feet.isNotEmpty()) doubleArrayOf(feetX.average(), floor, feetZ.average())
                   else buildWorld(eastR, up, south, doubleArrayOf(0.0, 0.0, 20.0))
        return Scene(
            aspect, lens.focal, pose, grounds,
            Buffers(gridVerts, gridIdx),
            Buffers(lines.toFloatArray()),
            Buffers(figures.toFloatArray()),
            look, far,
            buildWorld(eastR, up, south, doubleArrayOf(0.0, 0.0, 1.0)),
            buildWorld(eastR, up, south, doubleArrayOf(0.0, -1.0, 0.0)),
            Buffers(objects.toFloatArray()),
            occupants,
            labels,
        )
    }

    /**
     * eastR, up and south are orthonormal, so these dot products rotate camera coordinates into GL
     * coordinates.
     */
    private fun buildWorld(east: DoubleArray, up: DoubleArray, south: DoubleArray, v: DoubleArray) =
        doubleArrayOf(dot(v, east), dot(v, up), dot(v, south))

    private fun buildLine(out: MutableList<Float>, a: DoubleArray, b: DoubleArray, c: FloatArray) {
        // Seven floats per vertex: position, then RGBA.
        for (p in listOf(a, b)) { out.add(p[0].toFloat()); out.add(p[1].toFloat()); out.add(p[2].toFloat()); for (x in c) out.add(x) }
    }

    /** The four corners of an upright panel facing the camera: [half] to each
     *  side of [origin] across the line of sight, [rise] tall. */
    private fun buildCorners(origin: DoubleArray, half: Double, rise: Double): Array<DoubleArray> {
        // The camera sits at the GL origin, so the side direction is the level perpendicular to
        // the line toward it. The floor on h keeps an origin-centred panel finite.
        val u = -origin[0]
        val w = -origin[2]
        val h = hypot(u, w).coerceAtLeast(1e-6)
        val sideX = -w / h * half
        val sideZ = u / h * half
        val left = doubleArrayOf(origin[0] - sideX, origin[1], origin[2] - sideZ)
        val right = doubleArrayOf(origin[0] + sideX, origin[1], origin[2] + sideZ)
        return arrayOf(
            left,
            right,
            doubleArrayOf(right[0], origin[1] + rise, right[2]),
            doubleArrayOf(left[0], origin[1] + rise, left[2]),
        )
    }

    /** Two triangles spanning the four corners. */
    private fun buildPanel(out: MutableList<Float>, c: Array<DoubleArray>, color: FloatArray) {
        // The two triangles are 0-1-2 and 0-2-3.
        val ord = intArrayOf(0, 1, 2, 0, 2, 3)
        for (i in ord) { val p = c[i]; out.add(p[0].toFloat()); out.add(p[1].toFloat()); out.add(p[2].toFloat()); for (x in color) out.add(x) }
    }

    /** Where the ground point's ray meets the floor at its elevation. */
    private fun feetOf(g: Ground, aspect: Double, lens: LearnedDepth.Lens, up: DoubleArray): DoubleArray {
        val direction = ray(g.x, g.y, aspect, lens)
        val r = g.elevation / dot(direction, up)
        return doubleArrayOf(direction[0] * r, direction[1] * r, direction[2] * r)
    }

    private fun normalise(v: DoubleArray): DoubleArray {
        val n = sqrt(dot(v, v)); return doubleArrayOf(v[0] / n, v[1] / n, v[2] / n)
    }

    private fun cross(a: DoubleArray, b: DoubleArray) = doubleArrayOf(
        a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])

    class Buffers(val vertices: FloatArray, val indices: ShortArray = ShortArray(0))
    class Scene(
        val aspect: Double,
        val focal: Double,
        val pose: Pose,
        val grounds: List<Ground>,
        val mesh: Buffers,          // textured floor mesh
        val lines: Buffers,         // grid, zone and mark outlines
        val figures: Buffers,       // one upright panel per ground point
        val target: DoubleArray,
        val far: Double,
        val forward: DoubleArray,   // direction the camera faces (GL)
        val upOfPhoto: DoubleArray, // photo-up (GL)
        val objects: Buffers = Buffers(FloatArray(0)),
        val standing: List<Standing> = emptyList(),
        val labels: List<Label> = emptyList(),
    )

    /** Distance text shown above a placed mark. */
    class Label(val x: Float, val y: Float, val z: Float, val text: String, val mark: Mark)

    // Colours as RGBA.
    private val GRID = floatArrayOf(1.0f, 1.0f, 1.0f, 0.35f)
    private val ZONE = floatArrayOf(0.25f, 0.86f, 0.55f, 1.0f)
    private val FIGURE = floatArrayOf(0.26f, 0.65f, 0.96f, 0.85f)
    private val FIGURE_FEW = floatArrayOf(1.0f, 1.0f, 1.0f, 0.45f)
    private val MARK_PERSON = floatArrayOf(1.0f, 0.74f, 0.23f, 0.9f)
    private val MARK_VEHICLE = floatArrayOf(1.0f, 0.47f, 0.18f, 0.85f)
    private val MARK_ANIMAL = floatArrayOf(0.98f, 0.88f, 0.4f, 0.85f)

}
