package com.elsavik.link.stats

/**
 * One storage of the box (internal memory, SD card); every field is null when not reported.
 */
data class StorageReport(
    val location: String?,
    /** OK, WARNING (low) or ERROR (full). */
    val state: String?,
    val available: Boolean?,
    val freeSpaceGb: Int?,
    val usagePercent: Int?,
    val photosStored: Int?,
    val photosWritten: Int?,
    val writeProtected: Boolean?,
    val corrupted: Boolean?,
)
