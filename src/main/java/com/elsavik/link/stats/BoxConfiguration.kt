/*
 * Box settings with version, timezone, device id, a non-null key-value map, configured jobs and
 * the text of their last refresh.
 */
package com.elsavik.link.stats

data class BoxConfiguration(
    val version: String?,
    val timezone: String?,
    val deviceId: Int?,
    val values: Map<String, String>,
    val tasks: List<ConfiguredJob>,
    val tasksLastRefresh: String?
)
