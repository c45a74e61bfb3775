package com.elsavik.link.stats

/** Device identification (firmware, hardware, serial). */
data class PwBeInfo(
    val firmwareVersion: String?,
    val hardwareVersion: String?,
    val serialNumber: String?
)
