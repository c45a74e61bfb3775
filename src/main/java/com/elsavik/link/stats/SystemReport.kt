package com.elsavik.link.stats

/**
 * The phone's system over the report's period; every field is null when the box did not report it.
 */
data class SystemReport(
    val uptimeS: Long?,
    val reboots: Int?,
    val thermalStatus: String?,
    val kioskActive: Boolean?,
    val deviceOwnerActive: Boolean?,
    val timeBudgetAwakeS: Long?,
    val timeBudgetAsleepS: Long?,
    /** Why the phone woke up, cause → count; empty when none was reported. */
    val wakeEvents: Map<String, Int>,
)
