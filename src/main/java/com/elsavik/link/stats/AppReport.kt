/*
 * Nullable snapshot of state, heap used and max in MB, ANR and crash counts.
 */
package com.elsavik.link.stats

data class AppReport(
    val state: String?,
    val heapUsedMb: Int?,
    val heapMaxMb: Int?,
    val anrCount: Int?,
    val crashCount: Int?
)
