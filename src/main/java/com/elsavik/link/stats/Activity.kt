package com.elsavik.link.stats

/**
 * Activity metrics. Most fields are optional and are null when the metric is
 * not available.
 */
data class Activity(
    val tasksExpected: Int?,
    val tasksExecuted: Int?,
    val tasksFailed: Int?,
    val successRate: Int?,
    val filesGenerated: Int?,
    val filesSent: Int?,
    val filesPending: Int?,
    val uploadSuccessRate: Int?,
    val avgExecutionTimeMs: Int?,
    val criticalErrors: Int?,
    val userCommands: Int?,
    val cronCommands: Int?,
    val smsCommands: Int?,
    val pendingStock: PendingStock?,
    val uploadFailures: Int?,
    val errorsByCategory: Map<String, Int>,
    val jobs: List<JobRun>,
    val cronChanges: Int,
)
