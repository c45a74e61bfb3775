package com.elsavik.link.stats

/** Reporting queue state. */
data class Reporting(
    val statsQueued: Int?,
    val statsDropped: Int?,
    val oldestQueued: String?
)
