package com.elsavik.link.stats

/** A registered device job / cron's run history. */
data class JobRun(
    val cron: String?, val command: String?, val family: String?,
    val expected: Int?, val dispatched: Int?, val executed: Int?, val failed: Int?,
    val lastStatus: String?, val lastRun: String?,
)
