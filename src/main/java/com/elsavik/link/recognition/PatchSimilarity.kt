package com.elsavik.link.recognition

import kotlin.math.sqrt

/**
 * Pure helpers for comparing image patches: luma extraction, downscaling to a small luma
 * thumbnail, and normalized cross-correlation.
 */
object PatchSimilarity {

    /** Luma thumbnail dimensions. */
    const val WIDTH = 32
    /**
     * 32×16 gives 512 values per descriptor.
     */
    const val HEIGHT = 16

    /** Perceptual luma of ARGB pixels → per-pixel float array. */
    fun luma(argb: IntArray): FloatArray {
        val out = FloatArray(argb.size)
        for (i in argb.indices) {
            val p = argb[i]
            // Weights 0.299, 0.587, 0.114 scaled by 1000; they sum to 1000, so luma stays in
            // 0..255.
            out[i] = ((p shr 16 and 0xFF) * 299 + (p shr 8 and 0xFF) * 587 + (p and 0xFF) * 114) / 1000f
        }
        return out
    }

    /** Average-pool a luma plane into the standard [WIDTH]×[HEIGHT] descriptor. */
    fun downscale(luma: FloatArray, width: Int, height: Int): FloatArray {
        require(luma.size == width * height && width > 0 && height > 0)
        val out = FloatArray(WIDTH * HEIGHT)
        for (oy in 0 until HEIGHT) {
            val y0 = oy * height / HEIGHT
            // Cell rows come from integer division; coerceAtLeast keeps at least one row when
            // height is under 16, so height 8 samples rows 0, 0, 1, 1, …
            val y1 = ((oy + 1) * height / HEIGHT).coerceAtLeast(y0 + 1)
            for (ox in 0 until WIDTH) {
                val x0 = ox * width / WIDTH
                val x1 = ((ox + 1) * width / WIDTH).coerceAtLeast(x0 + 1)
                var sum = 0f; var n = 0
                for (y in y0 until y1.coerceAtMost(height)) for (x in x0 until x1.coerceAtMost(width)) {
                    sum += luma[y * width + x]; n++
                }
                out[oy * WIDTH + ox] = if (n == 0) luma[y0.coerceAtMost(height - 1) * width + x0.coerceAtMost(width - 1)]
                else sum / n
            }
        }
        return out
    }

    /**
     * Normalized cross-correlation in [−1, 1]:
     *   high (≈1)  → same content
     *   low / ≈0   → unrelated signal
     *   ≈ −1       → inverted content
     * Returns 0 when either input has no variance. NCC is brightness/contrast-invariant
     * (bias/gain cancel).
     */
    fun ncc(a: FloatArray, b: FloatArray): Double {
        // Inputs must have equal, non-zero length; mismatched descriptors throw
        // IllegalArgumentException.
        require(a.size == b.size && a.isNotEmpty())
        val ma = a.average(); val mb = b.average()
        var num = 0.0; var da = 0.0; var db = 0.0
        for (i in a.indices) {
            // Means are Double, so deviations and sums accumulate in Double.
            val x = a[i] - ma; val y = b[i] - mb
            num += x * y; da += x * x; db += y * y
        }
        val d = sqrt(da * db)
        return if (d > 0.0) num / d else 0.0
    }
}
