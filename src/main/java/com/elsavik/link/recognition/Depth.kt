/*
 * Holds the input size the box analysed a photo at, with the plan that chose it, and renders both
 * as one readable phrase.
 */
package com.elsavik.link.recognition

/**
 * The size the box analysed a photo at, and why it chose it.
 */
data class Depth(val plan: String, val input: Int, val window: Int?, val expectedPx: Int?, val people: Int?) {
    fun text(): String = buildString {
        append("analysed at $input px")
        window?.let { append(" on a $it px window") }
        // Any plan string not matched here adds no reason, so the text stops after the size and
        // window.
        when (plan) {
            "learned" -> {
                // For example, input 320, window 640, expectedPx 48 and people 12 give "analysed
                // at 320 px on a 640 px window, where the box expects a person of 48 px (learned
                // from 12)".
                expectedPx?.let { append(", where the box expects a person of $it px") }
                people?.let { append(" (learned from $it)") }
            }
            "notLearned" -> append(", nothing learned at that spot yet")
            "outOfRange" -> append(", too far or too large for a lighter analysis")
            "forced" -> append(", size forced in the settings")
            "night" -> append(", at night the box keeps the fixed detail")
        }
    }
}
