package com.elsavik.link.config

import android.graphics.Bitmap
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A pure-function analyser for the framing assistant. It works off a
 * preview frame and the phone's pitch/roll angles.
 */
object FramingAnalysis {

    /** Down-sample target: the working image is at most 320 px wide. */
    private const val WORK_WIDTH = 320

    /**
     * Maps the Laplacian variance to a 0..100 score on a log scale, where a
     * variance of 300 or more scores 100 and a variance of 1 or less scores 0.
     */
    private fun toScore(variance: Double): Int =
        if (variance <= 1.0) 0
        else (100.0 * (log10(variance) / log10(300.0)))
            .coerceIn(0.0, 100.0).roundToInt()

    data class Reading(
        val sharpness: Int,          // 0..100 normalized variance-of-Laplacian
        val sharpnessRaw: Double,    // raw variance
        val clippedHighlights: Double, // fraction 0..1 of pixels near 255
        val clippedShadows: Double,    // fraction 0..1 of pixels near 0
        val brightness: Int,           // 0..255 mean luminance
        val pitchDeg: Int,
        val rollDeg: Int,
    ) {
        val isLevel: Boolean
            get() = kotlin.math.abs(rollDeg) <= LEVEL_TOLERANCE_DEG &&
                    kotlin.math.abs(pitchDeg) <= LEVEL_TOLERANCE_DEG

        // This is the larger single axis, not tiltMagnitude. Pitch 3 and roll 4 give 4 here and 5
        // there.
        val tiltDeg: Int
            get() = max(kotlin.math.abs(rollDeg), kotlin.math.abs(pitchDeg))

        /** Beginner-useful verdicts, not raw numbers. */
        val focusVerdict: Verdict
            get() = when {
                // On the log scale, 60 means a variance of about 30 and 30 means about 5.5.
                sharpness >= 60 -> Verdict.GOOD
                sharpness >= 30 -> Verdict.FAIR
                else -> Verdict.POOR
            }

        val exposureVerdict: Verdict
            get() = when {
                // POOR checks must come before the FAIR line, because its lower thresholds would
                // otherwise catch these frames first.
                clippedHighlights > 0.10 -> Verdict.POOR // blown whites lose data
                clippedShadows > 0.20 -> Verdict.POOR
                clippedHighlights > 0.03 || clippedShadows > 0.08 -> Verdict.FAIR
                // Brightness only matters once clipping has passed, so a clipped frame never
                // reaches this check.
                brightness < 40 || brightness > 215 -> Verdict.FAIR
                else -> Verdict.GOOD
            }
    }

    enum class Verdict { GOOD, FAIR, POOR }

    /**
     * Analyses one preview frame. The scoring crop is the centre [region]
     * fraction of the frame, so the frame edges do not affect the focus or
     * exposure reads.
     *
     * @param frame a preview frame (any resolution)
     * @param pitchDeg phone pitch
     * @param rollDeg phone roll (tilt sideways)
     * @param region fraction of the frame kept centred-on-centre, clamped to
     *  0.2..1; 1.0 disables the crop
     */
    fun analyse(frame: Bitmap, pitchDeg: Int, rollDeg: Int, region: Float = 1f): Reading {
        val gray = toWorkingGray(frame, region)
        val w = gray.width
        val h = gray.height
        val px = gray.data

        // Single pass: mean + clipping.
        var sum = 0.0
        var hi = 0
        var lo = 0
        for (v in px) {
            sum += v
            if (v >= 250) hi++
            if (v <= 5) lo++
        }
        val mean = (sum / px.size).roundToInt()

        // Second pass: 3x3 Laplacian (4 neighbors - 4*center), variance of
        // the response. The classic edge detector; high variance = sharp.
        var lapSum = 0.0
        var lapSqSum = 0.0
        var samples = 0
        // Skipping the one-pixel border guarantees all four neighbours exist. A 320x240 image
        // gives 318 * 238 samples.
        for (y in 1 until h - 1) {
            val row = y * w
            for (x in 1 until w - 1) {
                val idx = row + x
                val lap = (px[idx - 1] + px[idx + 1] + px[idx - w] + px[idx + w]
                        - 4 * px[idx]).toDouble()
                lapSum += lap
                lapSqSum += lap * lap
                samples++
            }
        }
        val variance = if (samples > 0) {
            // Uses E[x²] minus mean². If there are no samples, it falls back to 0, which scores 0.
            val m = lapSum / samples
            (lapSqSum / samples) - (m * m)
        } else 0.0

        return Reading(
            sharpness = toScore(variance),
            sharpnessRaw = variance,
            clippedHighlights = hi.toDouble() / px.size,
            clippedShadows = lo.toDouble() / px.size,
            brightness = mean,
            pitchDeg = pitchDeg,
            rollDeg = rollDeg,
        )
    }

    private class Gray(val data: IntArray, val width: Int, val height: Int)

    /** Tilt magnitude: sqrt(pitch^2 + roll^2). */
    fun tiltMagnitude(pitchDeg: Int, rollDeg: Int): Double =
        hypot(pitchDeg.toDouble(), rollDeg.toDouble())

    /** Degrees of acceptable deviation from a true level phone. */
    const val LEVEL_TOLERANCE_DEG = 2

    /**
     * Crops the centre region, then converts to grayscale at most
     * [WORK_WIDTH] wide, using the Rec. 601 luma weights.
     */
    private fun toWorkingGray(frame: Bitmap, region: Float): Gray {
        val f = region.coerceIn(0.2f, 1f)
        val cropW = (frame.width * f).roundToInt().coerceAtLeast(8)
        val cropH = (frame.height * f).roundToInt().coerceAtLeast(8)
        val cropX = (frame.width - cropW) / 2
        val cropY = (frame.height - cropH) / 2
        // Never above 1, so frames are only shrunk, never enlarged.
        val scale = min(1f, WORK_WIDTH.toFloat() / cropW.toFloat())
        val w = (cropW * scale).roundToInt().coerceAtLeast(8)
        val h = (cropH * scale).roundToInt().coerceAtLeast(8)
        val srcPx = IntArray(cropW * cropH)
        // A stride of cropW packs the crop densely row-major, which the sy * cropW + sx index
        // relies on.
        frame.getPixels(srcPx, 0, cropW, cropX, cropY, cropW, cropH)
        val out = IntArray(w * h)
        // Nearest-neighbor is enough for variance stats.
        for (y in 0 until h) {
            // Maps an output pixel back to the crop. With cropW 1280, scale is 0.25, so x = 319
            // reads sx = 1276. The clamp absorbs rounding past the last row or column.
            val sy = (y / scale).toInt().coerceIn(0, cropH - 1)
            for (x in 0 until w) {
                val sx = (x / scale).toInt().coerceIn(0, cropW - 1)
                val c = srcPx[sy * cropW + sx]
                // The weights sum to 1000, so the result stays within 0..255. Alpha is masked out.
                out[y * w + x] = (((c shr 16) and 0xFF) * 299 +
                        ((c shr 8) and 0xFF) * 587 +
                        (c and 0xFF) * 114) / 1000
            }
        }
        return Gray(out, w, h)
    }
}
