package com.elsavik.link.recognition

/** A single model detection: COCO class, confidence and a centre/size box in pixels. */
data class Detection(
    val cocoClass: Int,
    val confidence: Float,
    val cx: Float,
    val cy: Float,
    val w: Float,
    val h: Float
) {
    val kind: ObjectKind? get() = ObjectKind.of(cocoClass)
    /**
     * Centre/size to corners: cx 50 and w 20 give x from 40 to 60.
     */
    fun box(): Box = Box((cx - w / 2f).toDouble(), (cy - h / 2f).toDouble(), (cx + w / 2f).toDouble(), (cy + h / 2f).toDouble())
}
