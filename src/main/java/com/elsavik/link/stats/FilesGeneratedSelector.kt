/*
 * Gives the activity's files-generated count as a Double, or null when activity or count is
 * missing.
 */
package com.elsavik.link.stats

private val FilesGeneratedSelector: (StatsDocument) -> Double? =
    { d -> d.report.activity?.filesGenerated?.toDouble() }
