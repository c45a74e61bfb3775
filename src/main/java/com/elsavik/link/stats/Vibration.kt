package com.elsavik.link.stats

/**
 * What the mount's vibration sensor measured over the report's period: rotation in °/s,
 * acceleration in mg, and how many hours it judged WARNING or ERROR.
 */
data class Vibration(
    val state: String?,
    val measuredS: Long?,
    val accelerationAvgMg: Double?,
    val accelerationMaxMg: Double?,
    val rotationAvgDps: Double?,
    val rotationMaxDps: Double?,
    val windows: Int?,
    val hoursMeasured: Int?,
    val hoursWarning: Int?,
    val hoursError: Int?,
) {
    /** The sensor judged the period as it judges an alerting hour: WARNING or ERROR. */
    val isAlert: Boolean get() = state == "WARNING" || state == "ERROR"
}
