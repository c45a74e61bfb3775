package com.elsavik.link.stats

/** A scheduled job programmed by the configuration. */
data class ConfiguredJob(
    val id: String?,
    val enabled: Boolean,
    val cron: String?,
    val family: String?,
    val camera: String?,
    val post: String?,
    val nextExecution: String?,
    val lastStatus: String?
)
