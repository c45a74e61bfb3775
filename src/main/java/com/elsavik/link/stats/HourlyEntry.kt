package com.elsavik.link.stats

/**
 * One hourly snapshot of device and sensor statistics.
 * Numeric fields are nullable; a null value means no data for that hour.
 */
data class HourlyEntry(
    val timestamp: Long,
    val batteryLevel: Int?,
    val batteryVoltageMv: Int?,
    val batteryTemperatureC: Int?,
    val networkType: String?,
    val signal: Int?,
    val operator: String?,
    val dataState: String?,
    val expectedCount: Int?,
    val photosCount: Int?,
    val dataTransferredBytes: Long?,
    val pwbeState: String?,
    val pwbeBatteryVoltage: Double?,
    val pwbeCurrentBattery: Double?,
    val pwbeCurrentExternal: Double?,
    val pwbeCurrentCore: Double?,
    val pwbeTemperatureC: Double?,
    val pwbeHumidity: Double?,
    /** Whether external power was connected during the hour. */
    val extConnected: Boolean?,
    // --- Optional fields, null by default ---
    val motionSamples: Int? = null,
    val motionTriggers: Int? = null,
    /** PWBe atmospheric pressure, hPa. */
    val pwbePressureHpa: Double? = null,
    val radioType: String? = null,
    // --- Vibration sensor (rotation/acceleration avg/max) ---
    val vibrationState: String? = null,
    val vibrationMeasuredS: Long? = null,
    val vibrationRotationAvg: Double? = null,
    val vibrationRotationMax: Double? = null,
    val vibrationAccelerationAvg: Double? = null,
    val vibrationAccelerationMax: Double? = null,
    // --- State of charge ---
    val socPercent: Double? = null,
    val socVoltagePercent: Double? = null,
    val socAnchor: String? = null,
)
