/*
 * Takes free space in GB from the first storage entry only, or null when the storage list is
 * empty.
 */
package com.elsavik.link.stats

private val FreeSpaceGbSelector: (StatsDocument) -> Double? =
    { d -> d.report.core.storage.firstOrNull()?.freeSpaceGb?.toDouble() }
