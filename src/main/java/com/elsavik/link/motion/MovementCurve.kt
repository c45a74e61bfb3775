package com.elsavik.link.motion

import kotlin.collections.ArrayList
import kotlin.math.hypot
import kotlin.math.min

// A small Catmull-Rom spline that passes every waypoint it was given.
object MovementCurve {

    /**
     * [perSegment] samples between each pair of waypoints, ending on the last one. Where a
     * neighbouring key is missing at either end, the nearest one is mirrored to stand in for it.
     */
    fun sample(points: List<Pair<Double, Double>>, perSegment: Int = 12): List<Pair<Double, Double>> {
        // With fewer than three keys the input comes back as is, so two keys stay a bare two-point
        // line.
        if (points.size < 3) return points
        val out = ArrayList<Pair<Double, Double>>()
        for (i in 0..points.size - 2) {
            val p1 = points[i]; val p2 = points[i + 1]
            // A missing neighbour is the far key reflected through the near one: p1 (0,0) and p2
            // (4,2) give p0 (-4,-2).
            val p0 = points.getOrNull(i - 1) ?: (2 * p1.first - p2.first to 2 * p1.second - p2.second)
            val p3 = points.getOrNull(i + 2) ?: (2 * p2.first - p1.first to 2 * p2.second - p1.second)
            // u runs over [0, 1) and never reaches 1, so a segment's end is not repeated as the
            // next one's start. Four keys at 12 per segment give 3 × 12 + 1 = 37 points. A
            // perSegment of zero or less leaves only the last key.
            for (j in 0 until perSegment) out += segment(p0, p1, p2, p3, j.toDouble() / perSegment)
        }
        out += points.last()
        return out
    }

    // Centripetal parameterisation (Barry–Goldman): knots are spaced by the square root of
    // the distance between keys rather than evenly.
    private fun knot(a: Pair<Double, Double>, b: Pair<Double, Double>): Double =
        Math.pow(hypot(b.first - a.first, b.second - a.second), 0.5).coerceAtLeast(1e-6)

    private fun segment(
        p0: Pair<Double, Double>, p1: Pair<Double, Double>,
        p2: Pair<Double, Double>, p3: Pair<Double, Double>, u: Double,
    ): Pair<Double, Double> {
        val t0 = 0.0
        // Each knot step is at least 1e-6, so tb - ta in lerp is never zero, even where two keys
        // coincide.
        val t1 = t0 + knot(p0, p1)
        val t2 = t1 + knot(p1, p2)
        val t3 = t2 + knot(p2, p3)
        // Only the span from p1 to p2 is sampled; p0 and p3 just shape it.
        val t = t1 + u * (t2 - t1)
        fun lerp(a: Pair<Double, Double>, b: Pair<Double, Double>, ta: Double, tb: Double): Pair<Double, Double> {
            val k = (t - ta) / (tb - ta)
            return a.first + (b.first - a.first) * k to a.second + (b.second - a.second) * k
        }
        val a1 = lerp(p0, p1, t0, t1); val a2 = lerp(p1, p2, t1, t2); val a3 = lerp(p2, p3, t2, t3)
        val b1 = lerp(a1, a2, t0, t2); val b2 = lerp(a2, a3, t1, t3)
        return lerp(b1, b2, t1, t2)
    }

    /**
     * Carries the line from [from] through [to] on past [to] until it meets the edge of a
     * [width] × [height] rectangle.
     */
    fun toBorder(
        from: Pair<Double, Double>, to: Pair<Double, Double>, width: Double, height: Double,
    ): Pair<Double, Double> {
        val dx = to.first - from.first; val dy = to.second - from.second
        // With from and to together there is no direction to carry on in.
        if (hypot(dx, dy) < 1e-9) return to
        // How far the ray can go before it leaves the rectangle.
        val toX = when {
            // Reach is measured in lengths of (dx, dy). From (0,0) to (10,10) in 100 × 50 gives
            // toX 9 and toY 4, so the line ends at (50,50).
            dx > 0 -> (width - to.first) / dx
            dx < 0 -> -to.first / dx
            else -> Double.MAX_VALUE
        }
        val toY = when {
            dy > 0 -> (height - to.second) / dy
            dy < 0 -> -to.second / dy
            else -> Double.MAX_VALUE
        }
        // Negative reach means to is already past an edge it is heading away from; clamping to
        // zero returns to unchanged.
        val reach = min(toX, toY).coerceAtLeast(0.0)
        return to.first + dx * reach to to.second + dy * reach
    }

    /** The point half way along the length of [line]. */
    fun halfway(line: List<Pair<Double, Double>>): Pair<Double, Double> {
        // An empty line gives (0,0); a single point gives itself.
        if (line.size < 2) return line.firstOrNull() ?: (0.0 to 0.0)
        val lengths = line.zipWithNext { a, b -> hypot(b.first - a.first, b.second - a.second) }
        var remaining = lengths.sum() / 2
        for (i in lengths.indices) {
            // Example: for (0,0),(3,0),(3,4) the lengths are 3 and 4, half is 3.5, and the point
            // lands at (3, 0.5).
            if (remaining <= lengths[i]) {
                // A zero-length segment is only chosen when nothing is left to walk, so t = 0
                // avoids dividing by zero.
                val t = if (lengths[i] > 0) remaining / lengths[i] else 0.0
                return line[i].first + (line[i + 1].first - line[i].first) * t to
                    line[i].second + (line[i + 1].second - line[i].second) * t
            }
            remaining -= lengths[i]
        }
        // Catches rounding that leaves a sliver past the last segment.
        return line.last()
    }
}
