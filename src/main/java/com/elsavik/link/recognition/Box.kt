package com.elsavik.link.recognition

/** A rectangle in pixels of the image the box analysed — top-left to bottom-right. */
data class Box(val left: Double, val top: Double, val right: Double, val bottom: Double) {
    /**
     * Negative if the edges are given reversed; nothing here reorders them.
     */
    val width get() = right - left
    val height get() = bottom - top

    /** Same rectangle expressed in another image's pixels. */
    fun scaled(sx: Double, sy: Double) = Box(left * sx, top * sy, right * sx, bottom * sy)
}
