/*
 * Holds device identity and build values in one immutable record; every field except cameraCount
 * is nullable.
 */
package com.elsavik.link.stats

data class CoreInfo(
    val manufacturer: String?,
    val model: String?,
    val androidVersion: String?,
    val apiLevel: Int?,
    val firmwareVersion: String?,
    val buildDate: String?,
    val imeiCore: String?,
    val osUpdate: OsUpdate?,
    val cameraCount: Int,
    val wifiMac: String?,
)
