/*
 * Decodes a flattened detector output laid out as rows × anchors, where rows 0–3 hold each
 * anchor's cx, cy, w and h and the remaining rows hold one score per class. decode keeps each
 * anchor's best class only when it reaches minConfidence and ObjectKind.of knows that class, then
 * hands the survivors to nms. nms keeps boxes from the highest confidence down, rejecting any box
 * that overlaps a kept box of the same class by more than NMS_IOU, and iou measures that overlap.
 */
package com.elsavik.link.recognition

/**
 * Decodes the detector's raw output and applies per-class NMS
 * (IoU 0.7, at most 300 detections).
 */
object YoloOutput {
    const val NMS_IOU = 0.7f
    const val MAX_DETECTIONS = 300

    fun decode(
        output: FloatArray,
        anchors: Int,
        minConfidence: Float,
    ): List<Detection> {
        require(anchors > 0 && output.size % anchors == 0) {
            "Output size ${output.size} is not rows × $anchors"
        }
        val rows = output.size / anchors
        require(rows > 4) { "No class rows in the output" }
        val result = ArrayList<Detection>()
        for (i in 0 until anchors) {
            var bestClass = -1
            var bestConfidence = -1f
            for (c in 0 until rows - 4) {
                // Class c of anchor i sits at row 4 + c; with 8400 anchors, class 0 of anchor 5 is
                // index 4 × 8400 + 5 = 33605.
                val confidence = output[(4 + c) * anchors + i]
                if (confidence > bestConfidence) {
                    bestClass = c
                    bestConfidence = confidence
                }
            }
            // A best score exactly equal to minConfidence is kept.
            if (bestConfidence < minConfidence) continue
            if (ObjectKind.of(bestClass) == null) continue
            result.add(
                Detection(
                    cocoClass = bestClass,
                    confidence = bestConfidence,
                    cx = output[i],
                    cy = output[anchors + i],
                    w = output[anchors * 2 + i],
                    h = output[anchors * 3 + i],
                ),
            )
        }
        return nms(result)
    }

    fun nms(candidates: List<Detection>): List<Detection> {
        val sorted = candidates.sortedByDescending { it.confidence }
        val result = ArrayList<Detection>()
        for (candidate in sorted) {
            // Each candidate is checked against every kept box, but only boxes of the same class
            // can suppress it.
            if (result.none {
                    it.cocoClass == candidate.cocoClass &&
                        iou(it.box(), candidate.box()) > NMS_IOU
                }
            ) {
                result.add(candidate)
            }
            // The limit is checked after each step, so the result never holds more than
            // MAX_DETECTIONS boxes.
            if (result.size == MAX_DETECTIONS) break
        }
        return result
    }

    fun iou(a: Box, b: Box): Double {
        val dx = minOf(a.right, b.right) - maxOf(a.left, b.left)
        val dy = minOf(a.bottom, b.bottom) - maxOf(a.top, b.top)
        // Boxes that are disjoint or only share an edge return 0 before any division.
        if (dx <= 0 || dy <= 0) return 0.0
        val intersection = dx * dy
        val union = a.width * a.height + b.width * b.height - intersection
        return if (union <= 0) 0.0 else intersection / union
    }
}
