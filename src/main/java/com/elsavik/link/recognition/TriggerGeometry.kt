package com.elsavik.link.recognition

import com.elsavik.link.fleet.MotionProof
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * What a motion verdict means in space. The analyser working-frame coordinates carry
 * through the encoder rotation to the rendered still, with the declared zones,
 * so a moved cell and its share of the frame have a position the window can use.
 */
class TriggerGeometry(
    val width: Int,
    val height: Int,
    val rotation: Int,
    val pixels: List<Int>,
    val zones: List<Zone>,
) {
    /**
     * Points are fractions of the upright recorded frame, the same space oriented() returns. Any
     * kind other than "exclude" makes an include zone.
     */
    data class Zone(val exclude: Boolean, val points: List<Pair<Double, Double>>)

    init {
        /**
         * oriented() and cell() handle only quarter turns.
         */
        require(width > 0 && height > 0 && rotation in setOf(0, 90, 180, 270))
        require(pixels.all { it in 0 until width * height })
    }

    /** Watched analyser cells under the declared zones — the whole frame when none. */
    val monitoredPixels: Int by lazy {
        // Zero when the zones leave no cell watched, and coverage then reads 0.
        if (zones.isEmpty()) width * height
        else (0 until width * height).count { watched(oriented(it)) }
    }

    /** A cell position in the recorded upright frame, as fractions of its size. */
    fun oriented(index: Int): Pair<Double, Double> {
        // These are cell centres, hence the half: on a 4-wide frame, column 1 gives u = 1.5 / 4 =
        // 0.375.
        val u = ((index % width) + 0.5) / width
        val v = ((index / width) + 0.5) / height
        return when (rotation) {
            // A cell at (u, v) = (0, 0) lands at (1, 0) after a 90 turn.
            90 -> (1 - v) to u
            180 -> (1 - u) to (1 - v)
            270 -> v to (1 - u)
            else -> u to v
        }
    }

    /** Share of watched cells involved. */
    val coverage: Double get() =
        if (monitoredPixels == 0) 0.0 else pixels.size.toDouble() / monitoredPixels

    /**
     * Strictly more than half, so a coverage of exactly 0.5 is not global.
     */
    val isGlobalChange: Boolean get() = coverage > GLOBAL_CHANGE_SHARE

    /** One cell on an upright delivery still, in its pixels. */
    fun cell(imageWidth: Int, imageHeight: Int): Pair<Double, Double> =
        if (rotation % 180 == 0) {
            imageWidth.toDouble() / width to imageHeight.toDouble() / height
        } else {
            // A quarter turn swaps the axes, so the still's width spans the analyser's rows.
            imageWidth.toDouble() / height to imageHeight.toDouble() / width
        }

    fun cells(imageWidth: Int, imageHeight: Int): List<Box> {
        val (cellWidth, cellHeight) = cell(imageWidth, imageHeight)
        return pixels.map { index ->
            val (u, v) = oriented(index)
            val x = u * imageWidth
            val y = v * imageHeight
            Box(x - cellWidth / 2, y - cellHeight / 2, x + cellWidth / 2, y + cellHeight / 2)
        }
    }

    /**
     * The square to crop from a still of this size: the moved cells padded by half
     * again, at least [minSideShare] of the image width and kept inside the image.
     */
    fun window(
        imageWidth: Int,
        imageHeight: Int,
        minSideShare: Double = MIN_WINDOW_SHARE,
    ): Box? {
        val cells = cells(imageWidth, imageHeight)
        if (cells.isEmpty()) return null
        val left = cells.minOf { it.left }
        val top = cells.minOf { it.top }
        val right = cells.maxOf { it.right }
        val bottom = cells.maxOf { it.bottom }
        // Spans of 100 x 40 on a 1000 x 600 still give max(150, 300) = 300. The cap at the shorter
        // image side keeps the square able to fit.
        val side = min(
            max(maxOf(right - left, bottom - top) * 1.5, minSideShare * imageWidth),
            min(imageWidth, imageHeight).toDouble(),
        )
        // Centre on the cells, then shift back inside. The side never exceeds the image sides, so
        // imageWidth - side is never negative, and the upper bound pulls the square in at the
        // right edge.
        val x = min(
            max((left + right) / 2 - side / 2, 0.0),
            imageWidth - side,
        )
        val y = min(
            max((top + bottom) / 2 - side / 2, 0.0),
            imageHeight - side,
        )
        return Box(x, y, x + side, y + side)
    }

    private fun watched(p: Pair<Double, Double>): Boolean {
        val includes = zones.filter { !it.exclude }
        // With any include zone, a point outside all of them is unwatched. An exclude zone then
        // removes points even inside an include.
        if (includes.isNotEmpty() && includes.none { contains(it.points, p) }) return false
        if (zones.isEmpty()) return true
        return !zones.any { it.exclude && contains(it.points, p) }
    }

    companion object {
        /** Smallest window side, as a share of the image width. */
        const val MIN_WINDOW_SHARE = 0.3

        const val GLOBAL_CHANGE_SHARE = 0.5

        /** The geometry of a verdict's `motion` proof; null without a proof. */
        fun of(motion: JSONObject?): TriggerGeometry? {
            val proof = MotionProof.parse(motion?.optJSONObject("proof")) ?: return null
            return TriggerGeometry(
                width = proof.width,
                height = proof.height,
                rotation = proof.rotation,
                pixels = proof.pixels,
                zones = zones(motion),
            )
        }

        /**
         * Any malformed entry drops every zone, so the whole frame counts as watched.
         */
        fun zones(motion: JSONObject?): List<Zone> = try {
            val array = motion?.optJSONArray("zones") ?: return emptyList()
            (0 until array.length()).map { index ->
                val item: JSONObject = array.getJSONObject(index)
                val points = item.getJSONArray("points")
                Zone(
                    exclude = item.getString("kind") == "exclude",
                    points = (0 until points.length()).map {
                        val point = points.getJSONArray(it)
                        point.getDouble(0) to point.getDouble(1)
                    },
                )
            }
        } catch (_: Throwable) {
            emptyList()
        }

        /** Ray casting, with the boundary itself inside. */
        fun contains(vertices: List<Pair<Double, Double>>, p: Pair<Double, Double>): Boolean {
            var inside = false
            for (i in vertices.indices) {
                val a = vertices[i]
                val b = vertices[(i + 1) % vertices.size]
                // A boundary point counts as inside whatever the crossing parity.
                if (onSegment(a, b, p)) return true
                // Counts edges that cross the horizontal ray to the right of p. The straddle test
                // means a.second != b.second, so this never divides by zero.
                if ((a.second > p.second) != (b.second > p.second) &&
                    p.first < (b.first - a.first) * (p.second - a.second) /
                    (b.second - a.second) + a.first
                ) {
                    inside = !inside
                }
            }
            // Fewer than three vertices enclose nothing, so only points on them match.
            return inside
        }

        private fun onSegment(
            a: Pair<Double, Double>,
            b: Pair<Double, Double>,
            p: Pair<Double, Double>,
        ): Boolean {
            // A zero cross product puts p on the line through a and b, and the range checks limit
            // it to the segment.
            val cross = (b.first - a.first) * (p.second - a.second) -
                (b.second - a.second) * (p.first - a.first)
            return abs(cross) < GEOMETRY_EPS &&
                p.first in (min(a.first, b.first) - GEOMETRY_EPS)..(max(a.first, b.first) + GEOMETRY_EPS) &&
                p.second in (min(a.second, b.second) - GEOMETRY_EPS)..(max(a.second, b.second) + GEOMETRY_EPS)
        }
    }
}

private const val GEOMETRY_EPS = 1e-10
