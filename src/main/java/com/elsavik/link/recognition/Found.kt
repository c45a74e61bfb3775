package com.elsavik.link.recognition

/** What the detector reported inside a photo. */
data class Found(
    val kind: ObjectKind,
    val cocoClass: Int,
    val confidence: Float,
    val box: Box,
    val parked: Boolean = false,
    val selected: Boolean = true,
    val distance: Double? = null,
    val heightM: Double? = null,
)
