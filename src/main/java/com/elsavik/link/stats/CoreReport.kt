/*
 * Groups the system, app, memory and battery reports with lists of camera and storage reports.
 */
package com.elsavik.link.stats

data class CoreReport(
    val system: SystemReport,
    val app: AppReport,
    val cameras: List<CameraReport>,
    val storage: List<StorageReport>,
    val memory: MemoryReport,
    val battery: PhoneBattery,
)
